/*
 * Shows one row per OfferTask, choosing the icon, status text, amount label and claim button by
 * task type and status. Rows reuse convertView but look up their child views again on every
 * getView call. When the claim button is visible, it reports the row's task and type to the
 * OnTaskClickListener given to the constructor.
 */
package calvera.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.database.data.OfferTask;

/**
 * Custom list adapter for showing the tasks to be done under any offer
 */
public class TaskRowAdapter extends BaseAdapter {

    private static String TAG = TaskRowAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context context;
    private OnTaskClickListener listener;
    /**
     * Held as given; getCount and getItem throw if it is null.
     */
    OfferTask[] tasks=null;
    public interface OnTaskClickListener {
        /**
         * type is the task's type, captured when the row was bound.
         */
        void onTaskClicked(OfferTask task, int type);
    }


    public TaskRowAdapter(Context context, OfferTask[] arr, OnTaskClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        tasks = arr;
        this.listener = listener;
    }


    @Override
    public int getCount() {
        return tasks.length;
    }


    @Override
    public Object getItem(int position) {
        return tasks[position];
    }



    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The constructor already sets inflater; this only covers the case where it is null.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the row root's own layout_ attributes are not applied.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.offer_details_task_row, null);

        TextView tv_taskTitle,
                tv_amount, tv_amount_status, tv_taskStatus;
        ImageView iv_icon;
        final Button btn_claim;

        tv_taskTitle = (TextView) convertView.findViewById(R.id.task_title_text_view);
        iv_icon = (ImageView) convertView.findViewById(R.id.task_icon);
        tv_taskStatus = (TextView) convertView.findViewById(R.id.task_status_text_view);
        tv_amount = (TextView) convertView.findViewById(R.id.task_amount_text_view);
        tv_amount_status = (TextView) convertView.findViewById(R.id.task_amount_status_text_view);
        btn_claim = (Button) convertView.findViewById(R.id.btn_claim);

        final OfferTask task = tasks[position];
        final int type=task.getType();
        tv_taskTitle.setText(task.getName());

        tv_amount.setText(context.getResources().getString(R.string.rs) + task.getAmount());



        // showing status
        // whether task is completed or not
        iv_icon.setImageResource(R.drawable.ic_task_pending);
        // Every row starts with the pending icon and the task name, and the branches below
        // overwrite these. Branches that do not set btn_claim or tv_amount_status leave whatever a
        // recycled row last showed.
        tv_taskStatus.setText(task.getName());
        // Type 0 by status: 4 is done, 3 shows the use-app button, 5 with a positive keep duration
        // shows how long to keep the app, and 2 waits for the advertiser. Status 5 with a zero
        // duration, and any other status, stay pending.
        if (task.getType() == 0) {
            tv_taskStatus.setText(task.getInstruction());
            if (task.getStatus() == 4) { // completed

                iv_icon.setImageResource(R.drawable.ic_task_completed);
                tv_taskStatus.setText(R.string.task_status_completed);
                tv_amount_status.setText(R.string.task_amount_status_earned);
                tv_amount_status.setVisibility(View.VISIBLE);
            } else if (task.getStatus() == 3) {
                iv_icon.setImageResource(R.drawable.ic_task_pending);
                tv_taskStatus.setText(context.getString(R.string.use_app_duration).replace("_DURATION_",task.getDuration()+""));
                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setText(context.getString(R.string.btn_use_app));
                btn_claim.setVisibility(View.VISIBLE);

            }else if(task.getStatus() == 5 && task.getKeepAppDuration() >0){
                iv_icon.setImageResource(R.drawable.ic_task_pending);


                // Durations of 60 or more are shown in whole hours by integer division; smaller
                // ones are shown as given with min. So 45 gives 45 min, 60 or 119 gives 1 hr, and
                // 150 gives 2 hrs.
                long duration= (task.getKeepAppDuration()>=60)?(task.getKeepAppDuration()/60):task.getKeepAppDuration();
                String units=(task.getKeepAppDuration()>=60)?((task.getKeepAppDuration()/60 >1)?"hrs":"hr"):"min";
                tv_taskStatus.setText(context.getString(R.string.msg_keep_app_duration,Math.max(1,duration),units));
                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setVisibility(View.GONE);

            } else if (task.getStatus() == 1) {

                iv_icon.setImageResource(R.drawable.ic_task_pending);

                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setVisibility(View.GONE);
            } else if(task.getStatus() == 2){ // needs approval
                tv_taskStatus.setText(context.getString(R.string.wait_for_confirmation_from_advertiser));
                iv_icon.setImageResource(R.drawable.ic_task_pending);
                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setVisibility(View.GONE);
            }else {

                iv_icon.setImageResource(R.drawable.ic_task_pending);
                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setVisibility(View.GONE);
            }
        } else if (task.getType() == 1) {
            // Type 1 changes the row only for status 1 or 4; other statuses keep the instruction
            // text and the pending icon.
            tv_taskStatus.setText(task.getInstruction());

            if (task.getStatus() == 1) {

                iv_icon.setImageResource(R.drawable.ic_task_pending);
                tv_amount_status.setVisibility(View.GONE);
                btn_claim.setVisibility(View.GONE);
            } else if (task.getStatus() == 4) { // completed

                iv_icon.setImageResource(R.drawable.ic_task_completed);
                tv_taskStatus.setText(R.string.task_status_completed);
                tv_amount_status.setText(R.string.task_amount_status_earned);
                tv_amount_status.setVisibility(View.VISIBLE);
            }
        } else if (task.getType()==3) {
            // Types 3 and 2 show only the instruction, with the default pending icon.
            tv_taskStatus.setText(task.getInstruction());
        }else if (task.getType()==2) {
            tv_taskStatus.setText(task.getInstruction());
        }



        // Each bind sets a fresh click listener, replacing the one a recycled button held, so a
        // click always reports this row's task.
        btn_claim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // listener is called without a null check, so the constructor needs a non-null
                // one.
                listener.onTaskClicked(task, type);
            }
        });

        return convertView;
    }


}
