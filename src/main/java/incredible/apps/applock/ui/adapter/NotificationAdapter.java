/*
 * Keeps an in-memory copy of the stored notifications, loaded from NotifDbUtil by reload on
 * construction and again on NotificationHandler callbacks while the screen is open. The list
 * always shows at least one row: with nothing stored, a single empty-view row stands in. clearAll
 * and a tap both go through NotificationHandler rather than editing the list, so the rows change
 * only when the handler calls back into onChanged.
 */
package incredible.apps.applock.ui.adapter;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.notification.NotifDbUtil;
import incredible.apps.applock.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored notifications, newest first. NotificationHandler's callbacks reload the list; a tap
 * opens the notification's own intent and deletes it.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NotificationHandler.Listener {
    public static final int TYPE_VIEW_EMPTY = 1;
    public static final int TYPE_VIEW_NOTIFICATION = 2;

    private final List<NotificationBean> items = new ArrayList<>();
    private final Activity mActivity;

    public NotificationAdapter(Activity activity) {
        mActivity = activity;
        NotificationHandler.getInstance().setListener(this);
        reload();
    }

    public void reload() {
        items.clear();
        items.addAll(NotifDbUtil.getAllNotification());
        notifyDataSetChanged();
        // The activity menu is rebuilt so it can follow the new count.
        ActivityCompat.invalidateOptionsMenu(mActivity);
    }

    /**
     * getCount is the real number of notifications, and getItemCount adds the empty row: 0 stored
     * gives one EMPTY row, and 3 stored give three notification rows.
     */
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return getCount() > 0 ? getCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on position.
        return getCount() == 0 ? TYPE_VIEW_EMPTY : TYPE_VIEW_NOTIFICATION;
    }

    public void clearAll() {
        NotificationHandler.getInstance().clearAll();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass for the empty
        // row.
        if (viewType == TYPE_VIEW_EMPTY)
            return new RecyclerView.ViewHolder(mActivity.getLayoutInflater().inflate(R.layout.adapter_item_empty, parent, false)) {
            };
        return new NotificationHolder(mActivity.getLayoutInflater().inflate(R.layout.adapter_item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NotificationHolder) {
            final NotificationBean bean = items.get(position);
            final NotificationHolder vHolder = (NotificationHolder) holder;
            Glide.with(mActivity).load(bean.getFile(mActivity)).into(vHolder.icon);
            vHolder.tvTitle.setText(bean.title);
            vHolder.tvText.setText(bean.text);
            // Formats the stored post time relative to now, such as "5 minutes ago".
            vHolder.tvTime.setText(DateUtils.getRelativeTimeSpanString(bean.time));
            // Set on every bind so that a recycled row opens the bean it now shows.
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(bean);
                }
            });
        } else {
            // The shared empty layout carries a progress bar, which this list hides.
            holder.itemView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            TextView tvEmpty = (TextView) holder.itemView.findViewById(R.id.tv_empty);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(R.string.no_notification);
        }
    }

    /**
     * The notification's content intent lives only in NotificationHandler's memory; once it is
     * gone (e.g. after a restart) the app itself is opened.
     */
    private void open(NotificationBean bean) {
        Notification n = NotificationHandler.getInstance().getNotification(bean._id);
        try {
            if (n != null && n.contentIntent != null) {
                // If the sender has cancelled its PendingIntent, send throws CanceledException,
                // which is ignored; the entry is still deleted below.
                n.contentIntent.send();
            } else {
                // Null when the package is gone or has no launcher activity, in which case nothing
                // opens.
                Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(bean.packageName);
                if (intent != null) mActivity.startActivity(intent);
            }
        } catch (PendingIntent.CanceledException ignored) {
        }
        // Runs last, so the entry is removed whether or not anything opened.
        NotificationHandler.getInstance().deleteNotification(bean);
    }

    private void onChanged() {
        // The handler outlives this screen; a finished screen stops listening.
        if (mActivity.isFinishing())
            NotificationHandler.getInstance().remove(this);
        else
            reload();
    }

    @Override
    public void notifyAnimate(NotificationBean bean) {
        onChanged();
    }

    @Override
    public void notifyDefault(NotificationBean bean) {
        onChanged();
    }

    @Override
    public void onNotificationCleared() {
        onChanged();
    }

    /**
     * Looks up the row views once per holder instead of on every bind.
     */
    private static class NotificationHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView tvTitle, tvText, tvTime;

        NotificationHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_name);
            tvText = (TextView) itemView.findViewById(R.id.tv_desc);
            tvTime = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
