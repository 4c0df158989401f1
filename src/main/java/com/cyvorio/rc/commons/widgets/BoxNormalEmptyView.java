/*
 * Package-private empty-state view that inflates a layout with one image and one text line. The
 * no-network and empty cases both use the same icon, and showEmpty shows the message and ignores
 * tip.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsabex.framework.app.widget.EmptyView;
import com.cyvorio.rc.commons.R;

class BoxNormalEmptyView extends EmptyView{

    private ImageView imageView;

    private TextView textView;

    public BoxNormalEmptyView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.layout_empty_normal, this);
        imageView = (ImageView) findViewById(R.id.iv_empty_normal_image);
        textView = (TextView) findViewById(R.id.iv_empty_normal_txt);
    }

    @Override
    public void showNoNetwork() {
        // The fixed text means that no network connection is available.
        setImageAndText(R.drawable.icon_empty_normal, "暂无网络连接");
    }

    @Override
    public void showEmpty(String tip, String message) {
        setImageAndText(R.drawable.icon_empty_normal, message);
    }

    private void setImageAndText(int resImageId, String message) {
        imageView.setImageResource(resImageId);
        textView.setText(message);
    }

}
