/*
 * Shows a dialog that back and outside touches do not close, listing the permissions from the
 * permission service with each row styled by its current status and clickable to request it.
 * onViewCreatedImpl builds a partly coloured title and an inline adapter that asks
 * PermissionService for the status of every row each time it is bound, then feeds it the service's
 * permission list. Clicking a row checks the status again and asks the service to open the
 * permission only if it is not already OPEN. refreshList re-binds the rows so status changes
 * appear, and does nothing before the view exists.
 */
package com.cyvorio.rc.commons.services.permission;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.adapter.ListItemAdapter;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public class PermissionDialog extends FrameDialog {

    /**
     * Injected by the framework under the "service_permission" key; it supplies both the item list
     * and every per-row status check.
     */
    @SystemService("service_permission")
    private PermissionService permissionService;
    /**
     * Null until onViewCreatedImpl runs, which is why refreshList checks it.
     */
    private ListItemAdapter<PermissionItem> adapter;

    @Override
    public View createDefaultContentView() {
        return View.inflate(getHostContext(), R.layout.dialog_permission, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Outside touches do not cancel the dialog, and onKeyDown also consumes the back key, so
        // neither gesture closes it.
        setCanceledOnTouchOutside(false);
        setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
        setAnimationType(null);

        // The span covers character indices 4 to 7, because the end index 8 is exclusive. Those
        // four characters take the same blue used for the rows.
        SpannableString title = new SpannableString("点击开启全部权限才可以正常使用");
        title.setSpan(
                new ForegroundColorSpan(Color.parseColor("#5ebaff")), 4, 8,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) view.findViewById(R.id.tv_permission_title))
                .setText(title);

        adapter = new ListItemAdapter<PermissionItem>(getHostContext()) {
            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                ItemViewHolder holder;
                // A fresh row inflates item_permission and caches its three child views in the
                // tag, while recycled rows reuse them. Each bind must therefore set every styled
                // property again.
                if (convertView == null) {
                    holder = new ItemViewHolder();
                    convertView = View.inflate(context, R.layout.item_permission, null);

                    holder.descView = (TextView) convertView
                            .findViewById(R.id.tv_permission_desc);
                    holder.iconView = (ImageView) convertView
                            .findViewById(R.id.iv_permission_icon);
                    holder.itemLayout = (RelativeLayout) convertView
                            .findViewById(R.id.rl_permission_item);

                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }

                final PermissionItem item = getItem(position);

                holder.descView.setText(item.desc);
                // Status is read from the service at bind time rather than stored on the item, so
                // refreshList's notifyDataSetChanged is enough to restyle rows. OPEN shows the
                // check icon on a filled background, and CLOSE shows the item's own icon on an
                // outlined one. Any other status leaves the row's previous styling as it was.
                switch (permissionService.getStatus(getHostContext(), item.permission)) {
                    case OPEN:
                        holder.descView.setTextColor(0xffffffff);
                        holder.iconView.setImageResource(R.drawable.permission_check_icon);
                        holder.itemLayout.setBackgroundResource(R.drawable.bg_5ebaff_corner_25);
                        break;
                    case CLOSE:
                        holder.descView.setTextColor(Color.parseColor("#5ebaff"));
                        holder.iconView.setImageResource(item.iconResId);
                        holder.itemLayout.setBackgroundResource(R.drawable.bg_ffffff_corner_25_stoke_5ebaff);
                        break;
                    default:
                        break;
                }

                // A new listener is set on each bind and captures this position's item, so a
                // recycled row acts on its current item.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Status is read again at click time rather than taken from the last bind,
                        // so a permission granted since the last refresh is not requested again.
                        PermissionItem.PermissionStatus ps = permissionService.getStatus(getHostContext(),
                                item.permission);

                        if(ps == PermissionItem.PermissionStatus.OPEN){
                            return ;
                        }

                        permissionService.openPermission(getHostContext(), item.permission);
                    }
                });
                return convertView;
            }
        };
        // The items come straight from the service's list; the dialog keeps no list of its own.
        adapter.setItems(permissionService.getPermissionList().getItems());
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the dialog stays open; every other key goes to
        // the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null; this dialog's layout is inflated in createDefaultContentView instead.
     */
    @Override
    public View createContentView(Bundle savedInstanceState) {
        return null;
    }

    /**
     * Re-binds every row so each status is queried again; it has no effect before the view is
     * created.
     */
    public void refreshList() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    static class ItemViewHolder {
        public RelativeLayout itemLayout;
        public TextView descView;
        public ImageView iconView;
    }
}
