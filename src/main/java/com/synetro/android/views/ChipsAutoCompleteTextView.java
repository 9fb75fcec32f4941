/*
 * A MultiAutoCompleteTextView that shows invited contacts as image "chips". setChips writes one "*
 * " placeholder per contact and overlays each '*' with a bitmap of a rendered TextView. Typing a
 * space or comma, or pressing Done, hands the whole text to ChipsAdapter to tokenize. Deleting a
 * single '*' tells the adapter which chip index to drop. This relies on the text's chip order
 * matching the adapter's contact order.
 */
package com.synetro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.adapters.ChipsAdapter;
import com.synetro.android.models.Contact;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

public class ChipsAutoCompleteTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    private final String TAG = "ChipsMultiAutoCompleteTextview";
    /**
     * Pixels trimmed from each chip drawable's height; nonzero only on medium-density screens.
     */
    private int mdpiOffset = 0;

    public ChipsAutoCompleteTextView( Context context ) {
        super( context );

        init( context );
    }

    public ChipsAutoCompleteTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        init( context );
    }

    public ChipsAutoCompleteTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        init( context );
    }


    /**
     * Called by all three constructors; wires the comma tokenizer, the text watcher and the Done
     * handler.
     */
    public void init( Context context ) {


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int densityDpi = (int) (displayMetrics.densityDpi);
        switch ( densityDpi ) {
            case DisplayMetrics.DENSITY_MEDIUM:
                this.mdpiOffset = 10;
                break;
        }

        setTokenizer( new MultiAutoCompleteTextView.CommaTokenizer() );

        setOnItemClickListener( this );

        addTextChangedListener( textWatcher );
        setOnEditorActionListener( editorActionListener );
    }

    /**
     * Done triggers the same tokenize request as typing a separator and consumes the action; other
     * actions fall through unhandled.
     */
    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
            boolean handled = false;
            switch ( actionId ) {
                case EditorInfo.IME_ACTION_DONE:
                    checkShouldTokenize( v.getText().toString() );
                    handled = true;
                    break;
            }

            return handled;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        // Snapshot of the text before each edit, used by afterTextChanged to identify which
        // character was deleted.
        String oldCharSequence = "";
        int lastLength = 0;
        int lastStart = 0;

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            // Only insertions are checked, and only their first inserted character; pasting "a,"
            // does not tokenize.
            if ( count >= 1 ) {
                String currentTypedCharacter = s.subSequence( start, start + 1 ).toString();
                if ( currentTypedCharacter.equals( " " ) || currentTypedCharacter.equals( "," ) ) {
                    checkShouldTokenize( s.toString() );
                }
            }
        }

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            oldCharSequence = s.toString();
            lastLength = s.length();
            lastStart = start;
        }

        @Override
        public void afterTextChanged( Editable s ) {
            // Exactly one character shorter means a single deletion at lastStart, and the old text
            // shows what was removed.
            if ( lastLength - s.length() == 1 && oldCharSequence.charAt( lastStart ) == '*' ) {

                // User has removed a chip placeholder; each chip takes two characters
                int newIndex = lastStart / 2;

                removeIndex( newIndex );
            }
        }
    };

    private void checkShouldTokenize( String enteredText ) {
        // Without an adapter these requests are dropped; with one it must be a ChipsAdapter or the
        // cast throws.
        if ( getAdapter() != null ) {
            ( (ChipsAdapter) getAdapter() ).checkShouldTokenize( enteredText );
        }
    }

    private void removeIndex( int index ) {
        if ( getAdapter() != null ) {
            ( (ChipsAdapter) getAdapter() ).removeIndex( index );
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
    }

    /**
     * Rebuilds the whole text from the list, replacing anything typed, and puts the cursor at the
     * end.
     */
    public void setChips( ArrayList<Contact> invitedContacts ) {


        String test = "";
        for ( int i = 0; i < invitedContacts.size(); i++ ) {
            test += "* ";
        }

        // each "* " placeholder gets an image span showing the contact's chip
        SpannableStringBuilder ssb = new SpannableStringBuilder( test );
        int spanStart = 0;
        for ( Contact contact : invitedContacts ) {

            String displayName = contact.getDisplayName();

            LayoutInflater lf = (LayoutInflater) this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Each chip is a freshly inflated chips_edittext view, measured unconstrained and laid
            // out at its natural size so it can be drawn off screen.
            TextView textView = (TextView) lf.inflate( R.layout.chips_edittext, null );


            // Reads the second character to decide whether the name is a phone number; a
            // display name shorter than two characters is shown as it is.
            if ( displayName.length() > 1 && Character.isDigit( displayName.charAt( 1 ) ) ) {
                textView.setText( Utils.validatePhoneNumber( displayName, PhoneNumberUtil.PhoneNumberFormat.NATIONAL ) );
            } else {
                textView.setText( displayName );
            }


            int spec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
            textView.measure( spec, spec );
            textView.layout( 0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight() );
            Bitmap bitmap = Bitmap.createBitmap( textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bitmap );
            canvas.translate( -textView.getScrollX(), -textView.getScrollY() );
            textView.draw( canvas );
            // The chip image comes from a mutable copy of the drawing cache, taken before the
            // cache is destroyed.
            textView.setDrawingCacheEnabled( true );
            Bitmap cacheBmp = textView.getDrawingCache();
            Bitmap viewBmp = cacheBmp.copy( Bitmap.Config.ARGB_8888, true );
            textView.destroyDrawingCache();

            BitmapDrawable bmpDrawable = new BitmapDrawable( viewBmp );
            // The height is reduced by mdpiOffset so the chip fits the line on medium-density
            // screens.
            bmpDrawable.setBounds( 0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight() - mdpiOffset );


            // Covers only the '*' at spanStart. Stepping by 2 skips the following space, so chip i
            // sits at position 2*i.
            ssb.setSpan( new ImageSpan( bmpDrawable ), spanStart, spanStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

            spanStart += 2;
        }


        setText( ssb );
        setSelection( getText().length() );

    }


}
