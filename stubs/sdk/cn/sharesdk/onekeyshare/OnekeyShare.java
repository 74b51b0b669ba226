// Stand-in for ShareSDK's OnekeyShare: lists the platforms not hidden; a choice completes the share locally
// (no share server exists) and reports it to the callback with the shared fields; dismissing cancels.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

    /**
     * Only these six platforms are offered, in this fixed order, whatever the app has set up.
     */
    private static final String[] NAMES = {"Wechat", "WechatMoments", "QQ", "QZone", "SinaWeibo", "ShortMessage"};
    private static final String[] LABELS = {"微信", "朋友圈", "QQ", "QQ空间", "新浪微博", "短信"};

    private final List<String> hidden = new ArrayList<String>();
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private PlatformActionListener callback;

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        final List<String> names = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < NAMES.length; i++) {
            if (!hidden.contains(NAMES[i])) {
                names.add(NAMES[i]);
                labels.add(LABELS[i]);
            }
        }
        new AlertDialog.Builder(context)
                .setTitle("分享")
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // No platform is involved, so the map passed as res is a copy of the
                            // fields set above rather than a platform's response.
                            callback.onComplete(new Platform(names.get(which)), Platform.ACTION_SHARE, new HashMap<String, Object>(params));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel(null, Platform.ACTION_SHARE);
                        }
                    }
                })
                .show();
    }
}
