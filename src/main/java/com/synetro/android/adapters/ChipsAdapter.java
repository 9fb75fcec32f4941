/*
 * Suggests contacts for a recipient chips field by filtering a fixed contact list against the
 * typed text and showing the matches as rows with a circular photo, a name and one contact line.
 * The filter runs its prefix match on a worker thread, then on the UI thread replaces the
 * suggestions list that the count, item and view methods read. The entered text is also offered as
 * a new contact when it looks like a phone number or an email address.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Contact;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/***
 * Adapter that suggests contacts for the recipient chips field
 *
 */

public class ChipsAdapter extends BaseAdapter implements Filterable {


    private Context ctx;
	private String TAG = getClass().getSimpleName();
	private ArrayList<Contact> items;
	private LayoutInflater inflater;
	/**
	 * The list the adapter shows; publishResults swaps in a new list rather than changing this one
	 * in place.
	 */
	private ArrayList<Contact> suggestions ;
	
	
	public ChipsAdapter(Context ctx, ArrayList<Contact> items){
		super();
		this.ctx = ctx;
		this.items = items;
		suggestions = new ArrayList<Contact>();

	}
	
	public void removeIndex(int index){
	}

	
	public void checkShouldTokenize(String myString){

	}
	
	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Contact getItem(int position) {
		// A position past the end yields null instead of throwing, and getView skips filling the
		// row in that case.
		return position<suggestions.size() ? suggestions.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			// The inflater is created on first use and kept for later rows.
			if(inflater == null){
				inflater = LayoutInflater.from(ctx);
			}
			
			v = inflater.inflate(R.layout.contact_row_item, null);
			
			holder = new ViewHolder();
			holder.img = (ImageView)v.findViewById(R.id.contact_photo);
			holder.name = (TextView)v.findViewById(R.id.contact_name);
			holder.contact = (TextView)v.findViewById(R.id.contact_first);
			v.setTag(holder);
			
		} else {
			holder = (ViewHolder)v.getTag();
		}


		// A recycled row whose position has no item keeps the values it was last given.
		if(getItem(position) != null){

			if(getItem(position).getPhotoUri() != null){
				Picasso.with(ctx)
				.load(Uri.parse(getItem(position).getPhotoUri()))
				.placeholder(R.drawable.chat_head_default_no_border)
				.transform(new CropCircleTransformation())
				.into(holder.img);
			}else {
				Picasso.with(ctx)
				.load(R.drawable.ic_empty_avatar)
				.transform(new CropCircleTransformation())
				.into(holder.img);
			}
			
			// Set the name, formatted as a phone number when it looks like one
			if(getItem(position).getName() != null && getItem(position).getName().length() > 1 && Character.isDigit(getItem(position).getName().charAt(1))){
				// Index 1 is tested rather than 0 so a name starting with '+' or '(' followed by a
				// digit, such as "+1234", still counts as a number.
				holder.name.setText(Utils.validatePhoneNumber(getItem(position).getName(), PhoneNumberFormat.NATIONAL));
			} else {
				holder.name.setText(getItem(position).getName());
			}
			
			String email = getItem(position).getEmailAddress();
			String phone = getItem(position).getPhoneNumber();
			
			// Cleared first because a recycled row may still hold the previous contact's text.
			holder.contact.setText("");
			if(email != null){
				holder.contact.setText(email);
			}

			// Later assignments overwrite earlier ones, so a phone beats an email, and a cluster
			// user id or Facebook id replaces both with the cluster-user label.
			if(phone != null){
				String ph = Utils.validatePhoneNumber(phone, PhoneNumberFormat.INTERNATIONAL);
				if(ph != null){
					holder.contact.setText(ph);
				} else {
					holder.contact.setText(phone);
				}
				
			}
			
			if(getItem(position).getClusterUserId() != null){
				holder.contact.setText(R.string.cluster_user);
			}

			if(getItem(position).getFacebookId() != null){
				holder.contact.setText(R.string.cluster_user);
			}

		}

		return v;
	}

	class ViewHolder {
		ImageView img;
		TextView name;
		TextView contact;
	}
	
	Filter nameFilter = new Filter() {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// The value returned here is what the text field shows once a suggestion is picked.
			return resultValue == null ? "" : ((Contact) resultValue).getName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults filterResults = new FilterResults();
			if (constraint != null) {
				// performFiltering runs on the filter's worker thread, so it builds a new list and
				// leaves the one getCount and getView read untouched until publishResults
				// runs.
				ArrayList<Contact> suggestions = new ArrayList<Contact>();
				String enteredText = constraint.toString();
				// Asterisks and an asterisk followed by a space are stripped before matching, so
				// "*ann" matches like "ann".
				enteredText = enteredText.replace("* ", "").replace("*", "");

				try {
					
					for (int i = 0; i < items.size(); i++) {
						// Names and the entered text are both lowercased before the prefix test;
						// a contact with a null name is skipped.
						if (items.get(i).getName() != null && items.get(i).getName().toLowerCase().startsWith(enteredText.toLowerCase())) {
							suggestions.add(items.get(i));
						}
					}
					
					// Offer the entered text itself when it is a valid phone number or email address
					Contact c = new Contact();
					c.setName(enteredText);
					// An empty entry makes charAt throw here, and the catch below keeps the name
					// matches already collected.
					Character ch = enteredText.charAt(0);

					if(Character.isDigit(ch)){
						String ph = Utils.validatePhoneNumber(enteredText);

						if(ph != null){
							// The number is checked once more and stored in national format, and
							// only a number that passes validation is offered.
							c.setPhoneNumber(Utils.validatePhoneNumber(ph, PhoneNumberFormat.NATIONAL));
							suggestions.add(c);
						}

					}else if(Patterns.EMAIL_ADDRESS.matcher(enteredText).matches()){
						c.setEmailAddress(enteredText);
						suggestions.add(c);
					}


				} catch (Exception e) {
					// Failures are reported as a tracked event, and whatever matches were gathered
					// before the failure are still published.
					Map<String,String> eventValue = new HashMap<String, String>();
					eventValue.put("exception", e.getMessage());
					ClusterApplication.getInstance().trackEvent("FilterException", eventValue);

				}

				// The results are a new list, which publishResults assigns to the adapter's
				// suggestions on the UI thread.
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
			}
			// With a null constraint the results carry no values and a count of zero, so
			// publishResults keeps the old list but marks the data invalid.
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results != null && results.values != null) {
				suggestions = (ArrayList<Contact>) results.values;
			}
			// A count of zero invalidates the data set, while any matches trigger a normal
			// refresh.
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	};
	
	@Override
	public Filter getFilter() {
		return nameFilter;
	}

}
