/*
 * Shows the workout files on the connected monitor and the files already saved, driven by
 * callbacks from the BluetoothHelper that ScanActivity owns. Each onCreateView makes this fragment
 * that helper's listener, builds an adapter over the shared FitFileContent.ITEMS list and asks the
 * helper to read the monitor's file directory. Monitor entries collect until the last one arrives,
 * then are sorted, grouped by file number into WorkoutDisplayFile rows and added; saved files go
 * through a clear, collect, sort-and-show sequence. Display work is posted to the UI thread, and a
 * left swipe on a workout row confirms before deleting it from the monitor.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SyncFragment extends Fragment implements BluetoothHelper.BluetoothHelperFitFileListener {

    /**
     * Taken from ScanActivity in onCreateView; the fragment does not create its own.
     */
    private BluetoothHelper bluetoothHelper;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it is also passed to the
     * adapter's constructor.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Replaced by each onCreateView, so every callback below reaches the adapter of this
     * fragment's newest view.
     */
    private FitFileRecyclerViewAdapter adapter;

    /**
     * Raw monitor directory entries gathered by addFitFileItem; emptied by each new view and by
     * the scan button before a fresh read.
     */
    private List<FitFileContent.FitFileInfo> fitFileItems;

    /**
     * Saved files gathered between clearSavedItems and sortAndAddSavedFiles.
     */
    private List<FitFileContent.SavedFitFileInfo> savedFileItems;

    /**
     * Root of the inflated layout, kept so later callbacks and the help menu can look up views in
     * it.
     */
    private View view;

    private RecyclerView recyclerView;

    /**
     * One Paint reused for every frame of the swipe background instead of allocating one per draw.
     */
    private Paint paint = new Paint();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SyncFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here at attach time, before any row action could need
        // the listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the help entry to the activity's options menu; it appears because onCreateView
        // calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.help_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item lands here with no check of its id, and each one spotlights the scan
        // button with a short usage hint.
        new FancyShowCaseView.Builder(getActivity())
                .fitSystemWindows(true)
                .focusOn(view.findViewById(R.id.scanMonitorButton))
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .titleStyle(R.style.ShowcaseStyle, Gravity.CENTER)
                .title("Scan refreshes workout files.\n Save, download, share, or swipe to delete files.").build().show();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.fragment_sync, container, false);

        // overrides bluetooth helper listener in scan activity
        bluetoothHelper = ((ScanActivity)getActivity()).getBluetoothHelper();

        // reset listener everytime view is created
        bluetoothHelper.setListener(this);

        recyclerView = view.findViewById(R.id.fitFileRecycler);

        // No drag directions and only a left swipe; onSwiped asks for confirmation rather than
        // deleting at once.
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Saved files and section headers cannot be swiped, so only monitor workout rows
                // reach onSwiped and the casts there hold.
                if (viewHolder instanceof FitFileRecyclerViewAdapter.SavedFileViewHolder ||
                        viewHolder instanceof FitFileRecyclerViewAdapter.HeaderViewHolder) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                if (swipeDir == ItemTouchHelper.LEFT) {

                    // For a swiped workout row this is the WorkoutDisplayFile that the Delete
                    // button casts back and hands to the host.
                    final FitFileContent.BaseFitFileInfo item = ((FitFileRecyclerViewAdapter.ViewHolder)viewHolder).mItem;

                    FitFileRecyclerViewAdapter.WorkoutViewHolder workoutViewHolder = ((FitFileRecyclerViewAdapter.WorkoutViewHolder)viewHolder);

                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("Delete Workout From Monitor");
                    alertDialog.setMessage("Are you sure you want to Delete the Workout " + workoutViewHolder.workoutFileInfo.getText() +
                    " from your Monitor?");

                    // Delete tells the host to remove the file from the monitor, then drops the
                    // row from the adapter.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    mListener.onDeleteFitFile((WorkoutDisplayFile) item);

                                    adapter.removeItem(item);
                                }
                            });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    // Runs however the dialog closes, whether by Delete, Cancel or the back key.
                    // The full refresh rebinds the row the swipe slid off screen, so after a
                    // cancel the row shows again.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            adapter.notifyDataSetChanged();
                        }
                    });

                    alertDialog.show();



                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Custom drawing happens only while swiping; every other state goes straight to
                // the default drawing below.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    int height = itemView.getBottom() - itemView.getTop();

                    // 28dp converted to pixels
                    float iconDimen = getResources().getDisplayMetrics().density * 28.0F;

                    // dX is negative for a left swipe, and the red strip covers just the area the
                    // row has uncovered, from its right edge back by the size of dX.
                    if(dX < 0){

                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        paint.setColor(Color.RED);
                        c.drawRect(background, paint);

                        // The platform delete icon is tinted white so it stands out on the red.
                        Drawable d = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_delete);

                        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                        // The cast applies before the doubling: at density 2.0, iconDimen is 56
                        // and rightMargin is 112.
                        int rightMargin = (int)iconDimen * 2;
                        int left, right;
                        // Until the swipe passes rightMargin, the icon rides at the row's moving
                        // edge; past it, the icon stops with its left side rightMargin in from the
                        // right. With rightMargin 112, a dX of -60 puts the icon 60 px in, while a
                        // dX of -200 keeps it 112 px in, spanning 56 px.
                        if (Math.abs(dX) > rightMargin) {
                            left = itemView.getRight() - rightMargin;
                            right = left + (int)iconDimen;
                        } else {
                            left = (int)(itemView.getRight() - Math.abs(dX));
                            right = left + (int)iconDimen;
                        }

                        // Centres the icon vertically: a 150 px row at top 0 with a 56 px icon
                        // gets top 75 - 28 = 47 and bottom 150 - 75 + 28 = 103.
                        d.setBounds(left, (int) (itemView.getTop() + height/2 - iconDimen / 2), right, (int) (itemView.getBottom() - height/2 + iconDimen / 2));
                        d.draw(c);

                    }

                }

                // The default drawing moves the row itself by dX, over the background just
                // painted.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);


        // Both lists start empty for each new view, before the directory read below begins feeding
        // callbacks.
        fitFileItems = new ArrayList<>();

        savedFileItems = new ArrayList<>();


        // Starts the directory read whose results come back through addFitFileItem and the other
        // listener callbacks.
        bluetoothHelper.readFitDirectoryCharacteristic();


        Button scanMonitorButton = view.findViewById(R.id.scanMonitorButton);
        scanMonitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the shared list the adapter was built on and the collected entries, so
                // the new read rebuilds everything instead of appending duplicates.
                FitFileContent.ITEMS.clear();
                fitFileItems.clear();

                adapter.notifyDataSetChanged();
                // scan button refreshes entire list
                bluetoothHelper.readFitDirectoryCharacteristic();

            }
        });


        // FitFileContent.ITEMS is a static list shared across views, so entries left from an
        // earlier view are cleared before the new adapter is built on it.
        FitFileContent.ITEMS.clear();
        recyclerView.setAdapter(new FitFileRecyclerViewAdapter(FitFileContent.ITEMS, mListener, this, getContext(), getActivity()));

        adapter = (FitFileRecyclerViewAdapter)recyclerView.getAdapter();

        HeaderItemDecoration headerItemDecoration = new HeaderItemDecoration(recyclerView, adapter);
        recyclerView.addItemDecoration(headerItemDecoration);

        return view;
    }


    @Override
    public void addFitFileItem(FitFileContent.FitFileInfo fitFileInfo, int index, int count) {

        // Each call only collects; sorting and display run once, on the call where index equals
        // count.
        fitFileItems.add(fitFileInfo);

        if (index == count) {
            sortAndAddFitFiles();
        }

    }


    private void sortAndAddFitFiles() {

        // Newest first: entries dated 35 and 20 end up in the order 35, 20.
        Collections.sort(fitFileItems, new Comparator<FitFileContent.FitFileInfo>(){
            public int compare(FitFileContent.FitFileInfo o1, FitFileContent.FitFileInfo o2){
                return Integer.compare(o2.metaDateInt, o1.metaDateInt);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<WorkoutDisplayFile> groupedWorkoutList = new ArrayList<>();

                for (FitFileContent.FitFileInfo fitFileInfo: fitFileItems) {

                    boolean partOfWorkout = false;

                    // isPartOfWorkout also appends the file to the group that matches. All files
                    // in a group share the first file's metaFileNumber and groups have distinct
                    // numbers, so at most one group matches; a file that matches none starts a new
                    // group below.
                    for (WorkoutDisplayFile workoutFile : groupedWorkoutList) {
                        if (workoutFile.isPartOfWorkout(fitFileInfo)) {
                            partOfWorkout = true;
                        }
                    }

                    if (partOfWorkout) {
                        continue;
                    }

                    WorkoutDisplayFile workoutFile = new WorkoutDisplayFile(fitFileInfo);

                    // A group takes its number and index from its first file, which is its newest.
                    workoutFile.setMetaFileNumber(fitFileInfo.metaFileNumber);
                    workoutFile.setMetaIndex(fitFileInfo.metaIndex);

                    groupedWorkoutList.add(workoutFile);

                }

                // add files to list for display
                for (WorkoutDisplayFile workoutFile : groupedWorkoutList) {

                    int totalWorkoutFileSize = 0;
                    int workoutDate = 0;

                    // The size is the sum over the group. The date ends as the last file's, and
                    // since each group keeps the descending sort order, that is its oldest part.
                    // Files of size 100 and 250 dated 35 and 20 give 350 and 20.
                    for (FitFileContent.FitFileInfo file: workoutFile.getFiles()) {

                        workoutDate = file.metaDateInt;

                        totalWorkoutFileSize += file.metaFileSize;

                    }

                    workoutFile.setMetaFileSize(totalWorkoutFileSize);
                    workoutFile.setMetaDateInt(workoutDate);

                    adapter.addItem(workoutFile);

                }

                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Bluetooth callbacks can arrive after the user has left this screen; with no activity left
     * they are dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void sortAndAddSavedFiles() {

        // Newest saved file first, by timeCreated.
        Collections.sort(savedFileItems, new Comparator<FitFileContent.SavedFitFileInfo>(){
            public int compare(FitFileContent.SavedFitFileInfo o1, FitFileContent.SavedFitFileInfo o2){
                return Long.compare(o2.timeCreated, o1.timeCreated);
            }
        });

        // add files to list for display
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // removeSavedItems runs before the adds, then each collected file is added in
                // sorted order with a refresh after every add.
                adapter.removeSavedItems();

                for (FitFileContent.SavedFitFileInfo savedFitFileInfo :
                        savedFileItems) {

                    adapter.addItem(savedFitFileInfo);
                    adapter.notifyDataSetChanged();

                }
            }
        });
    }

    @Override
    public void clearSavedItems() {
        // Starts a new batch for addSavedFileItem; nothing on screen changes until
        // sortAndAddSavedFiles runs.
        savedFileItems.clear();
    }

    @Override
    public void addSavedFileItem(FitFileContent.SavedFitFileInfo fitFileInfo) {

        savedFileItems.add(fitFileInfo);
    }




    @Override
    public void addHeader(final String text) {
        // Posted like the other display changes, so headers and workout rows reach the adapter on
        // the UI thread in the order the helper calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(new FitFileContent.Header(text));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setFileDownloadInProgress(boolean inProgress) {
        // Unlike the other callbacks, this one reaches the adapter directly instead of going
        // through runOnUiThread.
        adapter.setFileDownloadInProgress(inProgress);
    }

    @Override
    public void updateDownloadProgress(final int percentComplete, final WorkoutDisplayFile workoutDisplayFile, final int currentDownloadIndex, final int numFiles) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // currentDownloadIndex is zero-based and shown one-based: 0 of 3 at 50 percent reads
                // "1 of 3, 50%".
                String progressText = (currentDownloadIndex + 1) + " of " + numFiles + ", " + percentComplete + "%";

                // No row position is looked up, so the whole list is refreshed to show the new
                // text.
                workoutDisplayFile.setDownloadText(progressText);
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void showDownloadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cancelable dialog with a single neutral button that closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.monitorRecording_label));
                builder.setMessage(getContext().getString(R.string.unableToDownload_label));
                builder.setCancelable(true).setNeutralButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void checkToShowEmptySyncScreen() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty-state image and the list are shown one at a time, chosen by whether
                // the adapter holds any items.
                ConstraintLayout constraintLayout = view.findViewById(R.id.syncImageLayout);

                if (adapter.getItemCount() == 0) {
                    constraintLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    constraintLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void removeUnusedHeader() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Walks the adapter's own list and removes the first header that is last or
                // directly followed by another header. With Header A, a workout and Header B, only
                // B is removed.
                List<FitFileContent.BaseFitFileInfo> list = adapter.getFitFileItems();

                boolean foundHeaderWithNoFiles = false;

                outerloop:
                    for (ListIterator<FitFileContent.BaseFitFileInfo> iterator = list.listIterator(); iterator.hasNext();) {

                        final FitFileContent.BaseFitFileInfo item = iterator.next();

                        if (item instanceof FitFileContent.Header) {
                            // The check calls next, which consumes the item after the header; the
                            // loop only goes on when that item is not a header, so no header is
                            // skipped.
                            if (!iterator.hasNext() || iterator.next() instanceof FitFileContent.Header) {
                                foundHeaderWithNoFiles = true;
                            }
                            if (foundHeaderWithNoFiles) {
                                // The list is edited directly, not through the iterator, so the
                                // loop ends at once and the iterator is never advanced afterwards.
                                final int index = list.indexOf(item);
                                list.remove(item);
                                adapter.notifyItemRemoved(index);
                                // This already runs on the UI thread, so the posted empty-state
                                // check runs right away, after the removal.
                                checkToShowEmptySyncScreen();
                                break outerloop;
                            }

                        }

                    }

            }
        });

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {

        void onDownloadFile(WorkoutDisplayFile workoutFile);

        void onExportFile(FitFileContent.SavedFitFileInfo workoutFile);

        void onExportCsvFile(FitFileContent.SavedFitFileInfo workoutFile);


        /**
         * Called by the swipe-delete dialog before the row is removed from the adapter.
         */
        void onDeleteFitFile(WorkoutDisplayFile workoutFile);


    }
}
