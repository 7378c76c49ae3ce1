/*
 * Shows a mixed list of headers, workout files on the monitor and saved workouts in a
 * RecyclerView, using each item's FileType id as the view type. Through the sticky header
 * interface it finds the nearest header above any row and binds its text. Tapping a monitor row
 * asks for confirmation, then sets the download flag and hands the item to the fragment listener.
 * Tapping a saved row opens a WorkoutDialog with this adapter as its listener, so delete and
 * export come back here. Delete removes the files and the row, then asks the Bluetooth listener to
 * drop headers left empty.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmin.fit.Sport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;

public class FitFileRecyclerViewAdapter extends RecyclerView.Adapter<FitFileRecyclerViewAdapter.ViewHolder>
implements HeaderItemDecoration.StickyHeaderInterface,WorkoutDialog.WorkoutDialogListener {

    private static final int ITEM_TYPE_WORKOUT = 0;
    private static final int ITEM_TYPE_SAVED_WORKOUT = 1;
    private static final int ITEM_TYPE_HEADER = 2;
    /**
     * Set true when a download is confirmed and cleared only by an outside call to
     * setFileDownloadInProgress. While true, taps on monitor rows do nothing.
     */
    private boolean fileDownloadInProgress = false;
    /**
     * The same list object the caller passed in, so adds and removes here change the caller's list
     * too.
     */
    private List<FitFileContent.BaseFitFileInfo> mItems;
    private final SyncFragment.OnListFragmentInteractionListener mListener;
    private BluetoothHelper.BluetoothHelperFitFileListener fitFileListener;
    private Context context;
    private Activity activity;
    /**
     * Holds this adapter so the click listener inside SavedFileViewHolder can pass it to
     * WorkoutDialog.
     */
    private WorkoutDialog.WorkoutDialogListener listener = this;


    FitFileRecyclerViewAdapter(List<FitFileContent.BaseFitFileInfo> items,
                               SyncFragment.OnListFragmentInteractionListener listener,
                               BluetoothHelper.BluetoothHelperFitFileListener fitFileListener, Context context, Activity activity) {
        mItems = items;
        mListener = listener;
        this.context = context;
        this.fitFileListener = fitFileListener;
        this.activity = activity;
    }

    /**
     * Walks backward to the nearest header. For [Header, A, B, Header, C], position 2 gives 0 and
     * position 4 gives 3. If no header is found it returns 0 even when item 0 is not a header.
     */
    @Override public int getHeaderPositionForItem(int itemPosition) {

        do{
            if(isHeader(itemPosition)){
                return itemPosition;
            }
            itemPosition--;
        }while(itemPosition >= 0);
        return 0;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        FitFileContent.BaseFitFileInfo baseFitFileInfo = mItems.get(headerPosition);
        TextView headerText = header.findViewById(R.id.headerLabel);
        // A non-header item leaves the view's previous text in place.
        if(baseFitFileInfo instanceof FitFileContent.Header) {
            headerText.setText(((FitFileContent.Header)baseFitFileInfo).text);
        }
    }

    @Override
    public boolean isHeader(int itemPosition) {
        FitFileContent.BaseFitFileInfo baseFitFileInfo = mItems.get(itemPosition);
        // Compares ids rather than enum values; an item whose fileType is null throws here.
        return baseFitFileInfo.getFileType().id == FitFileContent.BaseFitFileInfo.FileType.HEADER.id;
    }

    @Override
    public FitFileRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View view;
        ViewHolder viewHolder;
        if(viewType == ITEM_TYPE_WORKOUT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fit_file, parent, false);
            viewHolder = new WorkoutViewHolder(view);
        }else if(viewType == ITEM_TYPE_HEADER){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_row,parent,false);
            viewHolder = new HeaderViewHolder(view);
        }else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.saved_fit_file, parent, false);
            viewHolder = new SavedFileViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FitFileRecyclerViewAdapter.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == ITEM_TYPE_WORKOUT) {
            // Items of FIT_FILE_TYPE must be WorkoutDisplayFile instances, or this cast throws.
            WorkoutDisplayFile info = (WorkoutDisplayFile) mItems.get(position);
            WorkoutViewHolder workoutViewHolder = (WorkoutViewHolder) holder;
            holder.mItem = mItems.get(position);
            workoutViewHolder.workoutFileInfo.setText("Workout File: " + getWorkoutFileTitle(info.getMetaDateInt()));
            workoutViewHolder.dateSizeInfo.setText(formatDate(info.getMetaDateInt()) + "  Size: " + humanReadableByteCount(info.getMetaFileSize()));
            workoutViewHolder.downloadProgress.setText(info.getDownloadText());
        }else if(itemViewType == ITEM_TYPE_HEADER){
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            holder.mItem = mItems.get(position);
            headerViewHolder.setHeaderText(((FitFileContent.Header)holder.mItem).text);
        }else if(itemViewType == ITEM_TYPE_SAVED_WORKOUT){
            holder.mItem = mItems.get(position);
            SavedFileViewHolder savedFileViewHolder = (SavedFileViewHolder) holder;
            FitFileContent.SavedFitFileInfo info = (FitFileContent.SavedFitFileInfo)mItems.get(position);
            savedFileViewHolder.savedWorkoutFileInfo.setText("Workout File: " + getWorkoutFileTitle(info.timeCreated));
            savedFileViewHolder.savedWorkoutInfo.setText("Avg HR: "+ info.avgHR + "  Time: " + formatElapsedTime(info.duration));
            savedFileViewHolder.savedWorkoutDate.setText(formatDate(info.timeCreated));
            // All four icons are reset to gray first because holders are recycled. Without this, a
            // row could keep yellow icons from an earlier item.
            savedFileViewHolder.cyclingImage.setImageResource(R.drawable.cyclist_gray);
            savedFileViewHolder.runningImage.setImageResource(R.drawable.running2_gray);
            savedFileViewHolder.swimmingImage.setImageResource(R.drawable.swimming_silhouette_gray);
            savedFileViewHolder.hrvImage.setImageResource(R.drawable.heartbeats_gray);
            // Each listed sport turns its icon yellow, and repeats are harmless. Sports outside
            // these four leave every icon gray.
            for(Sport sport:info.sports){
                switch(Sport.getByValue(sport.getValue())){
                    case CYCLING:{
                        savedFileViewHolder.cyclingImage.setImageResource(R.drawable.cyclist_yellow);
                        break;
                    }
                    case RUNNING:{
                        savedFileViewHolder.runningImage.setImageResource(R.drawable.running2_yellow);
                        break;
                    }
                    case SWIMMING:{
                        savedFileViewHolder.swimmingImage.setImageResource(R.drawable.swimming_silhouette_yellow);
                        break;
                    }
                    case TRAINING:{
                        savedFileViewHolder.hrvImage.setImageResource(R.drawable.heartbeats_yellow);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Treats time as seconds: 3725 gives hr 1, mn 2, sec 5, shown as "01:02:05", while 125 gives
     * "02:05" with no hour field.
     */
    private String formatElapsedTime(long time) {
        int hr = (int)(time/3600);
        int mn = (int)(time%3600/60);
        int sec = (int)(time%60);
        if(hr > 0)
            return String.format("%02d:%02d:%02d", hr, mn, sec);
        return String.format("%02d:%02d", mn, sec);
    }

    @Override
    public int getItemViewType(int position) {
        // FileType ids 0, 1 and 2 line up with ITEM_TYPE_WORKOUT, ITEM_TYPE_SAVED_WORKOUT and
        // ITEM_TYPE_HEADER.
        return mItems.get(position).fileType.id;
    }

    /**
     * FIT timestamps count seconds from midnight 31 Dec 1989 UTC. That offset, 631065600
     * seconds, is added to get Unix time. The title has
     * a two-digit month, day and year, then "_", then the hour 1-24 without padding and two-digit
     * minutes. Both are formatted in the device's default time zone.
     */
    private String getWorkoutFileTitle(long timeCreated) {
        GregorianCalendar c = new GregorianCalendar(1989, Calendar.DECEMBER, 31);
        c.setTimeZone(new SimpleTimeZone(0, "UTC"));
        long offset = c.getTimeInMillis() / 1000;
        // The shifted seconds are turned into milliseconds, as Date expects.
        long timeStampWithOffset = (offset + timeCreated) * 1000;
        Date timeStamped = new Date(timeStampWithOffset);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("kmm");
        return dateFormat.format(timeStamped) + "_" + timeFormat.format(timeStamped);
    }

    /**
     * Uses the same FIT-to-Unix shift as the title. Android's DateFormat then follows the device
     * locale and its 12/24-hour setting.
     */
    private String formatDate(long timeCreated) {
        GregorianCalendar c = new GregorianCalendar(1989, Calendar.DECEMBER, 31);
        c.setTimeZone(new SimpleTimeZone(0, "UTC"));
        long offset = c.getTimeInMillis() / 1000;
        long timeStampWithOffset = (offset + timeCreated) * 1000;
        Date timeStamped = new Date(timeStampWithOffset);
        return DateFormat.getLongDateFormat(context).format(timeStamped) + " at " + DateFormat.getTimeFormat(context).format(timeStamped);
    }

    /**
     * Uses decimal units: 999 gives "999 bytes", and 1500 gives exp = floor(log 1500 / log 1000) =
     * 1, so 'K' and "1.5 KB".
     */
    private static String humanReadableByteCount(long bytes) {
        if (bytes < 1000) return bytes + " bytes";
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = ("KMGTPE").charAt(exp-1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }

    /**
     * A null item is refused and gives false. No notify call is made here, so the caller must
     * refresh the view.
     */
    boolean addItem(FitFileContent.BaseFitFileInfo fileItem){
        if(fileItem != null){
            mItems.add(fileItem);
            return true;
        }
        return false;
    }


    void  removeSavedItems(){
        // Matches are gathered first and removed in a second pass, so removal never shifts indices
        // during the scan. No notify call is made.
        List<FitFileContent.BaseFitFileInfo> savedItems = new ArrayList<>();
        for(int i=0;i<mItems.size();i++){
            FitFileContent.BaseFitFileInfo fileInfo = mItems.get(i);
            if(FitFileContent.BaseFitFileInfo.FileType.SAVED_FILE_TYPE == fileInfo.getFileType()){
                savedItems.add(fileInfo);
            }
        }
        for(int i=0;i<savedItems.size();i++){
            // remove(Object) drops the first element equal to each gathered item.
            mItems.remove(savedItems.get(i));
        }
    }

    void removeItem(FitFileContent.BaseFitFileInfo fileItem){
        mItems.remove(fileItem);
        // Rebinds every row, since the removed position is not known here.
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        FitFileContent.BaseFitFileInfo mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
        }

    }

    @Override
    public int getHeaderLayout(int position) {
        return R.layout.header_row;
    }

    /**
     * Steps run in order: each source file, then the combined file, then the combined directory if
     * empty. After that the row is removed and notified, and unused headers are cleared.
     */
    @Override
    public void onDeleteSavedFile(FitFileContent.SavedFitFileInfo info) {
        for(String path: info.filePaths){
            File file = new File(path);
            boolean deleted = file.delete();
            System.out.println("deleted success: "+deleted);
        }
        File file = new File(info.getCombinedFitFileName());
        if(file.exists()){
            boolean deleted = file.delete();
            System.out.println("combined file deleted: "+deleted);
        }
        file = new File(info.getCombinedFitFileDirectory());
        if(file.exists()){
            // The directory is deleted only when empty, since File.delete cannot remove a
            // directory that still has files.
            if(file.listFiles().length == 0){
                boolean deleted = file.delete();
                System.out.println("combined directory deleted: "+deleted);
            }
        }
        // The index is read before removal so notifyItemRemoved gets the position the item held.
        int pos = mItems.indexOf(info);
        mItems.remove(pos);
        notifyItemRemoved(pos);
        fitFileListener.removeUnusedHeader();
    }

    public List<FitFileContent.BaseFitFileInfo> getFitFileItems(){
        return mItems;
    }

    public void setFileDownloadInProgress(boolean fileDownloadInProgress) {
        this.fileDownloadInProgress = fileDownloadInProgress;
    }

    @Override
    public void onExportFile(FitFileContent.SavedFitFileInfo info) {
        // Export requests from the dialog are passed to the fragment listener unchanged.
        mListener.onExportFile(info);
    }

    @Override
    public void onExportCsvFile(FitFileContent.SavedFitFileInfo info) {
        mListener.onExportCsvFile(info);
    }

    class HeaderViewHolder extends ViewHolder {

        private final TextView headerLabel;

        HeaderViewHolder(View view) {
            super(view);
            headerLabel = view.findViewById(R.id.headerLabel);
        }

        void setHeaderText(String text){
            headerLabel.setText(text);
        }
    }

    class WorkoutViewHolder extends ViewHolder {

        /**
         * Holds the same view as the base class's mView.
         */
        final View mView;
        final TextView workoutFileInfo;
        final TextView dateSizeInfo;
        final TextView downloadProgress;

        WorkoutViewHolder(View view) {
            super(view);
            mView = view;
            workoutFileInfo = view.findViewById(R.id.workoutFileInfo);
            workoutFileInfo.setClickable(false);
            dateSizeInfo = view.findViewById(R.id.dateSizeInfo);
            downloadProgress = view.findViewById(R.id.downloadProgress);
            dateSizeInfo.setClickable(false);
            mView.setClickable(true);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts only when a listener exists, the holder is bound to an item and no
                    // download is running.
                    if (null != mListener && mItem != null) {
                        if(fileDownloadInProgress)
                            return;
                        // Ask for confirmation before downloading the workout from the monitor.
                        final AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Download Workout From Monitor");
                        // The row's displayed title is reused in the confirmation message.
                        final String workoutInfo = workoutFileInfo.getText().toString();
                        String message = "Are you sure you want to Download the Workout " + workoutInfo + " from your Monitor?";
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is set before the listener is called, so further taps
                                // are ignored while the download runs.
                                setFileDownloadInProgress(true);
                                // mItem is read at click time, so this is whichever item the
                                // recycled holder is bound to then.
                                WorkoutDisplayFile fileInfo = (WorkoutDisplayFile) mItem;
                                mListener.onDownloadFile(fileInfo);
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }

    }

    class SavedFileViewHolder extends ViewHolder{

        final View mView;
        final TextView savedWorkoutFileInfo;
        final TextView savedWorkoutDate;
        final TextView savedWorkoutInfo;
        final ImageView cyclingImage;
        final ImageView runningImage;
        final ImageView swimmingImage;
        final ImageView hrvImage;

        SavedFileViewHolder(View view) {
            super(view);
            mView = view;
            savedWorkoutFileInfo = view.findViewById(R.id.savedWorkoutFileInfo);
            savedWorkoutDate = view.findViewById(R.id.savedWorkoutDate);
            savedWorkoutInfo = view.findViewById(R.id.savedWorkoutInfo);
            cyclingImage = view.findViewById(R.id.cyclingImage);
            runningImage = view.findViewById(R.id.runningImage);
            swimmingImage = view.findViewById(R.id.swimmingImage);
            hrvImage = view.findViewById(R.id.hrvImage);
            mView.setClickable(true);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter goes in as the dialog's listener, so delete and export callbacks
                    // reach onDeleteSavedFile, onExportFile and onExportCsvFile.
                    WorkoutDialog dialog = new WorkoutDialog(listener,context,savedWorkoutFileInfo.getText().toString(),
                            (FitFileContent.SavedFitFileInfo)mItem,mListener,activity);
                    dialog.show();
                }
            });
        }

    }
}
