/*
 * Applies a per-user color theme to an activity's title and menu views. The constructor takes the
 * username from the first stored AppInfo row. getskin reads that user's skintype from the User
 * table, and setskin writes it. getCurrentSkinRes turns the code into a color resource through
 * colorResources, and initSkins paints whichever of four known views exist in the activity's
 * window.
 */
package cn.fennenia.iot.system;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.User;

import java.util.List;

import org.litepal.crud.DataSupport;

public class SkinManager {

    private String username;
    private Activity mActivity;
    /**
     * Indexed by the stored skin code: 0 blue, 1 black, 2 red, 3 blue-green.
     */
    private int[] colorResources = new int[]{R.color.skin_blue, R.color.skin_black,
            R.color.skin_red, R.color.blue_green};
    /**
     * Skin code seen by the last getCurrentSkinRes call; initSkins reads it to choose the child
     * name text color.
     */
    private int getSkinLen;
    private TextView childname;
    public SkinManager(Activity activity) {
        mActivity = activity;
        AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
        if (appInfo != null) {
            username = appInfo.getUsername();
        }
    }

    public int getskin(){

        List<User> user = DataSupport.where("username=?", username).find(User.class);

        // Default when no User row matches, so getCurrentSkinRes then returns colorResources[1],
        // the black skin.
        int skincode = 1;
        if (user.size() > 0) {
            skincode = user.get(0).getSkintype();
        }
        return skincode;
    }

    public void setskin(int skintype){
        ContentValues values = new ContentValues();
        values.put("skintype", skintype);
        // Updates every User row with this username; nothing is written when none match.
        DataSupport.updateAll(User.class, values, "username=?", username);
        values.clear();
    }

    public int getCurrentSkinRes() {
        getSkinLen = getskin();
        return colorResources[getSkinLen];
    }

    public void initSkins(){
        // Each view is optional; the null checks let one method serve layouts that contain only
        // some of these views.
        if (mActivity.getWindow().findViewById(R.id.title_rl) != null){
            mActivity.getWindow().findViewById(R.id.title_rl).setBackgroundResource(getCurrentSkinRes());
        }
        if (mActivity.getWindow().findViewById(R.id.childname)!= null){
            childname = (TextView)mActivity.getWindow().findViewById(R.id.childname);
            // This call refreshes getSkinLen before the check below, even when title_rl was
            // absent, so the text color follows the current skin.
            mActivity.getWindow().findViewById(R.id.childname).setBackgroundResource(getCurrentSkinRes());
            // Code 1, the black background, gets child_title_color; every other code gets
            // setlinecolor.
            if (getSkinLen == 1){
                childname.setTextColor(mActivity.getResources().getColor(R.color.child_title_color));
            } else {
                childname.setTextColor(mActivity.getResources().getColor(R.color.setlinecolor));
            }
        }
        if (mActivity.getWindow().findViewById(R.id.ll_top_menu) != null){
            mActivity.getWindow().findViewById(R.id.ll_top_menu).setBackgroundResource(getCurrentSkinRes());
        }
        if (mActivity.getWindow().findViewById(R.id.rl_child) != null){
            mActivity.getWindow().findViewById(R.id.rl_child).setBackgroundResource(getCurrentSkinRes());
        }
    }

}
