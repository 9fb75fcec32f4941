/*
 * Receives media shared into the app through a send intent, sorts the shared URIs into an image
 * list and a video list, then fetches the user's clusters and lists them so one can be picked as
 * the destination. Picking a cluster stores it and opens a confirmation dialog. A positive answer,
 * delivered as an event-bus event, checks read-storage permission. It then resolves each URI to a
 * file path, reads its metadata from the media store, records the set through DatabaseHelper and
 * starts AssetUploadService. The two URI lists filled in onViewCreated are the state every later
 * step reads, and a logged-out user is sent to the welcome screen instead.
 */
package com.synetro.android.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.synetro.android.R
import com.synetro.android.activities.ShareListener
import com.synetro.android.activities.WelcomeActivity
import com.synetro.android.api.ApiRequest
import com.synetro.android.api.GetClusterListRequest
import com.synetro.android.application.ClusterApplication
import com.synetro.android.dialogs.AcknowledgementDialog
import com.synetro.android.dialogs.ConfirmationDialog
import com.synetro.android.events.AcknowledgementClickedEvent
import com.synetro.android.events.ConfirmationButtonClickedEvent
import com.synetro.android.models.Cluster
import com.synetro.android.models.Location
import com.synetro.android.models.PhotoInformation
import com.synetro.android.models.UploadURI
import com.synetro.android.models.VideoInformation
import com.synetro.android.responses.ApiResponse
import com.synetro.android.responses.ClusterListReponse
import com.synetro.android.services.AssetUploadService
import com.synetro.android.utils.AppPermission
import com.synetro.android.utils.DatabaseHelper
import com.synetro.android.utils.isLollipopOrBellow
import com.synetro.android.utils.onRequestPermissionsResultReceived
import com.synetro.android.utils.RealPathUtil
import com.synetro.android.views.TextFontView

import java.util.TreeSet

import org.greenrobot.eventbus.Subscribe

class SharePickerFragment : ClusterFragment<ShareListener>() {
	companion object {
		/**
		 * Copies the intent's extras into the arguments and adds the action and MIME type under
		 * ACTION and TYPE, because onViewCreated reads only arguments; when the intent has no
		 * extras, arguments is null and both puts are skipped by the safe calls.
		 */
		fun newInstance(intent: Intent) = SharePickerFragment().apply {
			arguments = intent.extras
			arguments?.putString(ACTION, intent.action)
			arguments?.putString(TYPE, intent.type)
		}

		/**
		 * Request code of the not-logged-in acknowledgement; onEvent(AcknowledgementClickedEvent)
		 * reacts to this code alone.
		 */
		const val RC_CODE = 21

		const val IMAGE_TYPE = "image"
		const val VIDEO_TYPE = "video"
		/**
		 * Unlike the two prefixes above, this wildcard type is compared with equals, so only an
		 * exact match lets a multi-item share through.
		 */
		const val MULTIPLE_TYPE = "*/*"

		const val ACTION = "ACTION"
		const val TYPE = "TYPE"

		const val EVENT_SHARE_PHOTOS = "Share photos"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
			inflater.inflate(R.layout.fragment_share, container, false)


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)


		// The login check runs before arguments are read, so a logged-out user gets no views
		// initialised and no cluster request.
		if (!ClusterApplication.instance.checkIfUserLoggedIn()) {
			showNotLoggedInDialog()
			return
		}


		arguments?.also {
			when {
				// Single item: the intent's type prefix picks the list, and a type that is neither
				// image nor video adds nothing, though initViews and loadClusters still run.
				it.getString(ACTION) == Intent.ACTION_SEND && it.containsKey(Intent.EXTRA_STREAM) -> {
					val imageUris = arrayListOf<Uri>(it.getParcelable(Intent.EXTRA_STREAM))
					it.getString(TYPE).let {
						when {
							it.startsWith(IMAGE_TYPE) -> {
								imagesToUpload.add(UploadURI(imageUris[0], UploadURI.FileType.IMAGE))
							}
							it.startsWith(VIDEO_TYPE) -> {
								videosToUpload.add(UploadURI(imageUris[0], UploadURI.FileType.VIDEO))
							}
						}
					}
				}
				it.getString(ACTION) == Intent.ACTION_SEND_MULTIPLE && it.containsKey(Intent.EXTRA_STREAM) -> {
					if (it.getString(TYPE).startsWith(IMAGE_TYPE)
							|| it.getString(TYPE).startsWith(VIDEO_TYPE)
							|| it.getString(TYPE).equals(MULTIPLE_TYPE)) {
						val imageUris = arrayListOf<Uri>()
						imageUris.addAll(it.getParcelableArrayList(Intent.EXTRA_STREAM))

						imageUris.forEach { uri ->
							val type = context?.contentResolver?.getType(uri)
							type?.let {
								when {
									it.startsWith(IMAGE_TYPE) -> {
										val image = UploadURI(uri, UploadURI.FileType.IMAGE)
										imagesToUpload.add(image)
									}
									it.startsWith(VIDEO_TYPE) -> {
										val video = UploadURI(uri, UploadURI.FileType.VIDEO)
										videosToUpload.add(video)
									}
								}
							}
						}
					}
				}
			}

			// Both calls sit inside the arguments block, so a fragment created without arguments
			// never loads clusters.
			initViews()

			loadClusters()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun showNotLoggedInDialog() {
		trackEvent(eventName = EVENT_SHARE_PHOTOS, map = mapOf("Not logged in" to "1"))

		val title = resources.getString(R.string.not_logged_in)
		val message = resources.getString(R.string.login_before_sharing)

		showAcknowledgementDialog(title, message, RC_CODE)
	}

	private fun showNoClustersDialog() {

		trackEvent(eventName = "Shared Photos", map = mapOf("No Clusters" to "1"))

		val message = resources.getString(R.string.no_clusters_share)
		showAcknowledgementDialog("No Clusters", message)
	}

	private fun showErrorMessage() {
		Toast.makeText(context, R.string.share_activity_error, Toast.LENGTH_SHORT).show()
	}

	private fun showNoConnectionDialog() {
		// Request code 1 is not RC_CODE, so acknowledging this dialog leaves the screen open; any
		// exception thrown by show is discarded and the dialog is simply not shown.
		val dialog = AcknowledgementDialog.newInstance("No Connection", "Unable to establish a connection.", 1)
		try {
			dialog.show(childFragmentManager, "AcknowledgementDialog")
		} catch (e: Exception) {
		}
	}

	@SuppressLint("StringFormatMatches")
	private fun showConfirmationDialog(clusterName: String) {
		// Chosen from the counts of both URI lists: 3 images and 2 videos give the mixed string, 1
		// image and no videos the one-photo string, and 0 and 0 fall through to the one-video
		// string.
		val title: String =
			if (imagesToUpload.size >= 1
				&& videosToUpload.size >= 1)

			//Adding photos and videos
				resources.getString(R.string.add_x_photos_xx_videos_y_cluster, imagesToUpload.size, videosToUpload.size, clusterName)
			else if (imagesToUpload.size > 1)
			//Adding more than 1 photo
				resources.getString(R.string.add_x_photos_y_cluster, imagesToUpload.size, clusterName)
			else if (imagesToUpload.size == 1)
			//Adding 1 photo
				resources.getString(R.string.add_one_photo_y_cluster, clusterName)
			else if (videosToUpload.size > 1)
			//Adding more than 1 video
				resources.getString(R.string.add_x_videos_y_cluster, videosToUpload.size, clusterName)
			else
			//Adding 1 video
				resources.getString(R.string.add_one_video_y_cluster, clusterName)
		val buttonTitle = resources.getString(R.string.add_files)
		val buttonCancel = resources.getString(R.string.cancel)
		// The answer comes back through onEvent(ConfirmationButtonClickedEvent), which acts only
		// when the event carries ConfirmationDialog.REQUEST_CODE_ADD_SHARED_PHOTOS.
		showConfirmationDialog(title, buttonTitle, buttonCancel, 22)
	}


	//Initialize views
	private fun initViews() {
		// Called only from onViewCreated, so view is already set; 2 images and 1 video show
		// add_x_files with 3, while 1 file or none shows the single-file string.
		val shareTitle = view!!.findViewById<TextFontView>(R.id.share_title)
		shareTitle.text =
			if (calculateTotalFilesCount() > 1)
				resources.getString(R.string.add_x_files, calculateTotalFilesCount())
			else
				resources.getString(R.string.add_one_file)
	}

	/**
	 * Set by the picker click and cleared by the negative button; the upload methods pass
	 * cluster?.id, so a null cluster reaches DatabaseHelper as a null id.
	 */
	var cluster: Cluster? = null

	/**
	 * Both URI lists are filled once in onViewCreated and read by the title, the confirmation text
	 * and handleUri.
	 */
	val videosToUpload = arrayListOf<UploadURI>()
	val imagesToUpload = arrayListOf<UploadURI>()
	var urisToUpload = arrayListOf<UploadURI>()

	/**
	 * ClusterPickerAdapter holds this same list instance, so clearing or refilling it changes what
	 * the adapter sees.
	 */
	var clusters: ArrayList<Cluster> = arrayListOf()


	private fun calculateTotalFilesCount(): Int {
		return imagesToUpload.size + videosToUpload.size
	}

	/**
	 * The request is asynchronous; each callback first checks isAdded so a fragment removed while
	 * the request runs ignores the result and touches no views.
	 */
	private fun loadClusters() {
		clusters.clear()
		//Fetch clusters
		val clusterListRequest = GetClusterListRequest()
		clusterListRequest.get(object : ApiRequest.ApiResponseListener {
			override fun onSuccess(response: ApiResponse?) {
				if (!isAdded) {
					return
				}

				val clusterListResponse = response?.deserializedResult as ClusterListReponse
				// A response without a clusters list leaves the list empty, which leads to the
				// no-clusters dialog.
				clusterListResponse.clusters?.let { clusters.addAll(it) }

				showClusterPicker()
			}

			override fun onFailure(result: ApiResponse?) {
				if (!isAdded) {
					return
				}

				showNoConnectionDialog()

				// The spinner is hidden on failure here and on success at the end of
				// showClusterPicker.
				val pbar = view!!.findViewById<ProgressBar>(R.id.loading_spinner)
				pbar.visibility = View.GONE
			}
		})
	}

	private fun showClusterPicker() {
		if (!clusters.isEmpty()) {
			val recyclerView = view!!.findViewById<RecyclerView>(R.id.cluster_picker_list)
			recyclerView.layoutManager = LinearLayoutManager(context)

			val recyclerView1 = view!!.findViewById<RecyclerView>(R.id.cluster_picker_list)
			// The click stores the cluster in the field before showing the confirmation, because
			// the event handler and upload methods read it from there, not from the event.
			recyclerView1.adapter = ClusterPickerAdapter(clusters, {
				cluster = it
				showConfirmationDialog(cluster!!.name)
			})
		} else {
			showNoClustersDialog()
		}

		val pbar = view!!.findViewById<ProgressBar>(R.id.loading_spinner)
		pbar.visibility = View.GONE
	}

	/**
	 * A positive answer reaches handleUri either at once, when isLollipopOrBellow is true or the
	 * permission is held, or after a permission request; a negative answer clears cluster so the
	 * next pick starts fresh.
	 */
	@Subscribe
	fun onEvent(event: ConfirmationButtonClickedEvent) {
		if (event.requestCode == ConfirmationDialog.REQUEST_CODE_ADD_SHARED_PHOTOS) {
			if (event.selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
				trackEvent(eventName = "Share photos",
												map = mapOf("Count" to urisToUpload.size.toString()))

				val permission = AppPermission.READ_EXTERNAL_STORAGE
				// When the rationale should be shown, the permission is requested again and the handler
				// returns. A grant continues in onRequestPermissionsResult.
				if (!isLollipopOrBellow() &&
						PermissionChecker.checkSelfPermission(requireContext(), permission.permissionName) !=
								PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission.permissionName)) {
					requestPermissions(arrayOf(permission.permissionName), permission.requestCode)
					return
				}

				// Without a rationale the permission is still requested whenever it is missing, so
				// handleUri runs here only with the permission granted.
				if (!isLollipopOrBellow()) {
					if (PermissionChecker.checkSelfPermission(requireContext(), permission.permissionName) != PackageManager
							.PERMISSION_GRANTED) {
						requestPermissions(arrayOf(permission.permissionName), permission.requestCode)
						return
					}
				}

				handleUri()

			} else if (event.selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
				trackEvent(eventName = "Share photos",
												map = mapOf("Count" to urisToUpload.size.toString()))

				cluster = null
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
																					grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// handleUri is passed as the first callback and an empty block as the second, so the
		// second outcome leaves the picker on screen with nothing uploaded.
		onRequestPermissionsResultReceived(requestCode, permissions, grantResults, {
			handleUri()
		}, {

		})
	}

	/**
	 * The local videosToUpload set shadows the field: this.videosToUpload is the URI list, while
	 * the bare name is the set of query results passed to the upload methods.
	 */
	private fun handleUri() {
		val photosToUpload = TreeSet<PhotoInformation>()
		// VideoInformation has no natural order, so the set orders by time taken, then by path.
		val videosToUpload = TreeSet<VideoInformation>(compareBy({ it.timeTaken }, { it.videoData }))

		if (!imagesToUpload.isEmpty()) {

			// Each URI is turned into a file path by RealPathUtil; the string template turns a
			// null path into the text "null", which then matches no media-store row.
			val paths = imagesToUpload.map { "${RealPathUtil.getDataColumn(context, it.uri, null, null)}" }
			// One placeholder per path, with the paths bound as selection arguments: three paths
			// give "?,?,?", so the selection reads DATA IN (?,?,?).
			val list = paths.joinToString(",") { "?" }

			val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
															 MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED,
															 MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
															 MediaStore.Images.Media.MIME_TYPE)

			val selection = "${MediaStore.Images.Media.DATA} IN ($list)"
			// The rows are added to a TreeSet, so the final order is the set's ordering, not this
			// sort order, and rows that compare equal are kept once.
			val sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC"


			var cursor: Cursor? = null
			try {
				cursor = activity?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
																				 paths.toTypedArray(), sortOrder)
				// A null cursor, from a missing activity or a null query result, throws at !! and
				// is handled by the catch like a query error; rows read before an exception stay
				// in the set.
				while (cursor!!.moveToNext()) {
					photosToUpload.add(cursor.toPhotoInformation())
				}

			} catch (e: Exception) {
				// After logging and the toast, handleUri carries on and uploads whatever rows were
				// collected.
				trackEvent("SQLiteException", mapOf("exception" to e.message,
																						"cursor" to selection))

				Log.e("SharePickerFragment", "Error while handling uri", e)
				showErrorMessage()
			} finally {
				cursor?.close()
			}
		}

		if (!this.videosToUpload.isEmpty()) {

			val paths = this.videosToUpload.map { "${RealPathUtil.getDataColumn(context, it.uri, null, null)}" }
			val list = paths.joinToString(",") { "?" }

			val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
															 MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED,
															 MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH,
															 MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE, MediaStore.Video.Media.MIME_TYPE)

			val selection = "${MediaStore.Video.Media.DATA} IN ($list)"
			val sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC"

			var cursor: Cursor? = null
			try {
				cursor = activity?.contentResolver?.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
																				 paths.toTypedArray(), sortOrder)
				while (cursor!!.moveToNext()) {
					videosToUpload.add(cursor.toVideoInformation())
				}

			} catch (e: Exception) {
				trackEvent("SQLiteException", mapOf("exception" to e.message,
																						"cursor" to selection))

				Log.e("SharePickerFragment", "Error while handling uri", e)
				showErrorMessage()
			} finally {
				cursor?.close()
			}
		}


		// The branches test the URI lists, not the query results, so a failed query still reaches
		// an upload method with an empty set, and with both URI lists empty no branch runs.
		if (this.videosToUpload.isNotEmpty() && this.imagesToUpload.isNotEmpty()) { //Upload both videos and photos
			uploadPhotosAndVideos(photosToUpload, videosToUpload)
		} else if (this.videosToUpload.isEmpty() && this.imagesToUpload.isNotEmpty()) { //Upload photos
			uploadPhotos(photosToUpload)
		} else if (this.videosToUpload.isNotEmpty() && this.imagesToUpload.isEmpty()) { //Upload video
			uploadVideos(videosToUpload)
		}


	}


	/**
	 * An empty set finishes the activity; otherwise the id returned by DatabaseHelper is handed to
	 * both the upload service and the callback.
	 */
	private fun uploadPhotos(photosToUpload: TreeSet<PhotoInformation>) {

		trackEvent("Add More Photos Finished",
										map = mapOf("Count" to photosToUpload.size.toString()))

		Log.d("Photos", "Cluster ${cluster?.name} Got ${photosToUpload.size} ")

		if (!photosToUpload.isEmpty()) {
			val photoId = DatabaseHelper().insertSharePhotos(cluster?.id, photosToUpload)
			//Start uploading photos
			context?.also {
				AssetUploadService.startUpload(it, photoId)
			}

			callback?.onClusterPhotoPicked(photoId, photosToUpload)

		} else {
			activity?.finish()
		}

	}

	/**
	 * With the comparator built in handleUri, first() is the video with the earliest time taken,
	 * ties broken by path.
	 */
	private fun uploadVideos(video: TreeSet<VideoInformation>) {
		if (video.isEmpty()) {
			activity?.finish()
			return
		}

		trackEvent("Add More Videos Finished", map = mapOf("Count" to video.size.toString()))

		Log.d("Videos", "Cluster ${cluster?.name} Got ${video.size} ")

		// Every video goes into one upload set; the listener hears of the first.
		val photoId = DatabaseHelper().insertSharePhotosAndVideos(cluster?.id, TreeSet(), video)

		//Start uploading the videos
		context?.also {
			AssetUploadService.startUpload(it, photoId)
		}

		callback?.onClusterVideoPicked(photoId, video.first())
	}

	/**
	 * With no videos found this falls back to uploadPhotos, which finishes the activity if photos
	 * are empty too; with videos but no photos the insert still runs with an empty photo set. The
	 * logged count is the number of shared URIs, not of rows found.
	 */
	private fun uploadPhotosAndVideos(photosToUpload: TreeSet<PhotoInformation>, video: TreeSet<VideoInformation>) {
		if (video.isEmpty()) {
			uploadPhotos(photosToUpload)
			return
		}

		trackEvent("Add More Photos and Videos Finished",
										map = mapOf("Count" to calculateTotalFilesCount().toString()))

		Log.d("Photos and Videos", "Cluster ${cluster?.name} Got ${calculateTotalFilesCount()} ")

		val photoId = DatabaseHelper().insertSharePhotosAndVideos(cluster?.id, photosToUpload, video)

		//Start uploading photos and videos
		context?.also {
			AssetUploadService.startUpload(it, photoId)
		}

		callback?.onClusterPhotoVideoPicked(photoId, photosToUpload, video.first())
	}

	@Subscribe
	fun onEvent(event: AcknowledgementClickedEvent) {
		// Only the not-logged-in dialog uses RC_CODE, so its acknowledgement opens WelcomeActivity
		// and closes the share activity.
		if (event.requestCode == RC_CODE) {
			startActivity(Intent(activity, WelcomeActivity::class.java))
			activity?.finish()
		}
	}

	/**
	 * Shows one row per cluster and passes the tapped cluster to listener; it reads the list it is
	 * given without copying it.
	 */
	class ClusterPickerAdapter(val clusters: ArrayList<Cluster>, val listener: (Cluster) -> Unit) :
		RecyclerView.Adapter<ClusterPickerAdapter.BaseViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClusterPickerAdapter.BaseViewHolder {
			val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.cluster_picker_row_item, parent, false)
			return BaseViewHolder(view)
		}

		override fun getItemCount(): Int {
			return clusters.size
		}

		override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
			holder.also {
				it.itemView.findViewById<TextFontView>(R.id.cluster_name).text = clusters[position].name
				val photoCount: String = clusters[position].photosCount.toString()
				it.itemView.findViewById<TextFontView>(R.id.photos_count).text = photoCount
				it.itemView.setOnClickListener {
					// adapterPosition is read when the row is tapped, not when it is bound, so the
					// click reports the cluster the row shows at that moment.
					listener(clusters[holder.adapterPosition])
				}

				// The banner image is loaded again by Glide into the thumbnail on every bind.
				Glide.with(it.itemView.context).load(clusters[position].bannerImages.banner)
					.into(it.itemView.findViewById<ImageView>(R.id.cluster_thumbnail))
			}

		}

		class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
	}

	/**
	 * Builds one photo record from the cursor's current row; every column is looked up with
	 * getColumnIndexOrThrow, so a column absent from the projection throws, and handleUri's catch
	 * handles it. Aspect ratio is width over height, 4000 by 3000 giving about 1.333, and 0.0 when
	 * either side is zero or negative. Both times are divided by 1000, so 1500000000000 becomes
	 * 1500000000.
	 */
	private fun Cursor.toPhotoInformation(): PhotoInformation {

		return PhotoInformation().apply {
			imageManagerId = this@toPhotoInformation.getInt(this@toPhotoInformation.getColumnIndexOrThrow( MediaStore.Images.Media._ID))
			originalWidth = this@toPhotoInformation.getInt(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
			originalHeight = this@toPhotoInformation.getInt(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
			aspectRatio = if (originalWidth > 0 && originalHeight > 0) originalWidth.toDouble() / originalHeight.toDouble() else 0.0
			originalAssetUrl = this@toPhotoInformation.getString(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
			photoTime = this@toPhotoInformation.getLong(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)) /
					1000
			photoModifiedTime = this@toPhotoInformation.getLong(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) /
					1000
			mimeType = this@toPhotoInformation.getString(this@toPhotoInformation
																											 .getColumnIndexOrThrow(
																												 MediaStore.Images.Media.MIME_TYPE))
			this.location = Location(latitude = this@toPhotoInformation.getDouble(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE)), longitude = this@toPhotoInformation.getDouble(this@toPhotoInformation.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE)))

		}
	}

	/**
	 * Builds one video record from the current row in the same way as photos, with both times
	 * divided by 1000 and latitude and longitude wrapped in a Location; unlike photos it records
	 * no media-store id and no aspect ratio.
	 */
	private fun Cursor.toVideoInformation(): VideoInformation {

		return VideoInformation().apply {

			videoWidth = this@toVideoInformation.getInt(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH))
			videoHeight = this@toVideoInformation.getInt(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT))
			videoData = this@toVideoInformation.getString(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
			timeTaken = this@toVideoInformation.getLong(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)) /
					1000
			timeModified = this@toVideoInformation.getLong(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) /
					1000
			mimeType = this@toVideoInformation.getString(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE))
			location = Location(latitude = this@toVideoInformation.getDouble(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE)), longitude = this@toVideoInformation.getDouble(this@toVideoInformation.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE)))

		}
	}

}
