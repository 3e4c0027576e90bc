/*
 * Shows the saved report forms of the current controller as a sliding-delete list, filtered by a
 * drop-down list of readable units. onCreate builds the report folder path, then initViews,
 * initUnitDatas and initDatas run in that order. Two lists are shared by every handler: allforms
 * holds every form of the controller, and showForms holds the filtered subset that the list
 * adapter displays. Opening a row checks for its .xls file under filePath and drops stale rows.
 * Deleting removes the file, the database row and both list entries, and returning from the add
 * screen reloads and refilters.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ReportFormUnitAdapter;
import cn.fennenia.iot.adapter.ReportFormsAdapter;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.ReportFormInfo;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 报表表单列表界面
 */
public class ReportFormActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnSlideActionListioner, ListViewonSingleTapUpListenner {

    private TextView back, add, nocontent;
    /**
     * List whose rows can slide open to reveal a delete action; it reports single taps back
     * through onSingleTapUp.
     */
    private SingleDelSlideListView reportList;
    private TextView txtUnit;
    private ListView unitlist;
    private View endView;
    /**
     * Unit chosen in the drop-down; its type drives the filtering of showForms.
     */
    private Unit selectedUnit;

    /**
     * Every ReportFormInfo row of the current controller, kept in memory so that filtering needs
     * no new query.
     */
    private List<ReportFormInfo> allforms;
    /**
     * The adapter was given this list object, so every update clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    private List<ReportFormInfo> showForms;
    private ReportFormsAdapter adapter;
    private Controller controller;

    /**
     * Folder holding the report files; a form named "daily" is stored as filePath + "daily.xls".
     */
    private String filePath = "";

    //被删除条目的位置
    private int removeID;
    /**
     * Kept so the delete handler can dismiss it and then release it by setting it to null.
     */
    private DeleteDialog dialog;

    /**
     * Each entry maps "checked" to a Boolean and "unit" to a Unit; entry 0 is the synthetic "全部"
     * (all) choice.
     */
    private List<HashMap<String, Object>> HP_units; // 单位集合
    private ReportFormUnitAdapter unitAdapter;  //单位adapter

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_report_form);
        super.onCreate(savedInstanceState);
        AppInfo appInfo = DataSupport.findFirst(AppInfo.class);

        controller = SqlManager.getcontroller();

        // The path becomes gsPath + "GSReport/" + username + "/" + controller jid + "/", so each
        // user and controller gets a separate folder.
        filePath = filePath + GSUtil.gsPath + "GSReport/" + appInfo.getUsername() + "/"
                + controller.getJid() + "/";

        // initViews must run first, because initUnitDatas reads unitlist's layout params and
        // initDatas binds reportList.
        initViews();
        initUnitDatas();
        initDatas();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        back = (TextView) findViewById(R.id.back);
        add = (TextView) findViewById(R.id.add);
        nocontent = (TextView) findViewById(R.id.nocontent);
        reportList = (SingleDelSlideListView) findViewById(R.id.report_forms);
        txtUnit = (TextView) findViewById(R.id.txtunit);
        unitlist = (ListView) findViewById(R.id.unitlist);
        endView = findViewById(R.id.listline);
        back.setOnClickListener(this);
        add.setOnClickListener(this);
        reportList.setOnItemClickListener(this);

        reportList.setSingleTapUpListenner(this);
        reportList.setDeleteListioner(this);
        txtUnit.setOnClickListener(this);
        unitlist.setOnItemClickListener(itemClickListener);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // Starts with no filter, so every form of the controller is shown.
        showForms = new ArrayList<ReportFormInfo>();
        //获取当前控制器下的所有表单 文件
        allforms = DataSupport.where("controller_id = ?",
                controller.getId() + "").find(ReportFormInfo.class);
        //默认展现全部表单
        showForms.addAll(allforms);
        //判断是否存在
        if (showForms.size() > 0) {
            nocontent.setVisibility(View.GONE);
        } else {
            nocontent.setVisibility(View.VISIBLE);
        }
        adapter = new ReportFormsAdapter(this, showForms);
        //表单列表
        reportList.setAdapter(adapter);
        // Slide actions from the rows come back to onDelete and onEdit on this activity.
        adapter.setOnSlideActionListioner(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 退出页面
            case R.id.back:
                finish();
                break;
            // 添加表单
            case R.id.add:
                Intent intent = new Intent(this, ReportFormAddActivity.class);
                // Request code 111 is matched in onActivityResult to reload the list after adding.
                startActivityForResult(intent, 111);
                break;
            case R.id.txtunit:
                // Before toggling, deleteItem is called on the report list. unitlist and endView
                // are always shown and hidden as a pair.
                reportList.deleteItem();
                if (unitlist.getVisibility() == View.GONE) {
                    unitlist.setVisibility(View.VISIBLE);
                    endView.setVisibility(View.VISIBLE);
                } else {
                    unitlist.setVisibility(View.GONE);
                    endView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        reportList.deleteItem();
        // The position indexes showForms, the filtered list, not allforms.
        String fileName = showForms.get(position).getFormName();
        // If the file is gone, the stale form is removed from the database, allforms (matched by
        // id) and showForms (by position) instead of being opened.
        if (!GSUtil.fileIsExists(filePath + fileName + ".xls")) {
            GSUtil.showToast(this, "当前文件不存在", 0, 2, 1);
            DataSupport.delete(ReportFormInfo.class, showForms.get(position).getId());
            for (int i = 0; i < allforms.size(); i++) {
                if (allforms.get(i).getId() == showForms.get(position).getId()) {
                    allforms.remove(i);
                    break;
                }
            }
            showForms.remove(position);
            adapter.notifyDataSetChanged();
            if (showForms.size() == 0) {
                nocontent.setVisibility(View.VISIBLE);
            }
            return;
        }
        // The preview screen receives the form's unit and name plus readExcel=true.
        Intent intent = new Intent(this, ReportFormPreviewActivity.class);
        intent.putExtra("unit", showForms.get(position).getUnit());
        intent.putExtra("name", showForms.get(position).getFormName());
        intent.putExtra("readExcel", true);
        startActivity(intent);
    }

    /**
     * 初始化单位数据
     */
    private void initUnitDatas() {
        AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
        if (HP_units == null)
            HP_units = new ArrayList<HashMap<String, Object>>();

        // The "全部" entry is added first and checked, so position 0 in the drop-down always means
        // no filter.
        Unit u = new Unit();
        u.setName("全部");
        selectedUnit = u; //初始化默认是全部
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("checked", true);
        map.put("unit", u);
        HP_units.add(map);
        List<Device> devices = controller.getDevices();
        List<Unit> units = new ArrayList<Unit>();
        // 遍历所有设备, 将所有可读的单位作为可选单位
        for (int i = 0; i < devices.size(); i++) {
            // Only units with readtype "1" are offered; the query runs once per device of the
            // controller.
            List<Unit> deviceUnits = DataSupport.where("readtype=? and device_id=?", "1",
                    devices.get(i).getId() + "").find(Unit.class);
            units.addAll(deviceUnits);
        }

        // 遍历上述过程中筛选出来的单位
        for (int i = 0; i < units.size(); i++) {
            HashMap<String, Object> unit = new HashMap<String, Object>();
            unit.put("checked", false);
            unit.put("unit", units.get(i));
            HP_units.add(unit);
        }
        RelativeLayout.LayoutParams laPa = (RelativeLayout.LayoutParams) unitlist
                .getLayoutParams();
        // The drop-down is sized to half of the phone height stored in AppInfo.
        laPa.height = appInfo.getPhoneh() / 2;
        unitlist.setLayoutParams(laPa);

        unitAdapter = new ReportFormUnitAdapter(this, HP_units, "view");
        unitlist.setAdapter(unitAdapter);
    }

    /**
     * item点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 取消所有单位的选中状态
            for (int i = 0; i < HP_units.size(); i++) {

                if ((Boolean) HP_units.get(i).get("checked")) {
                    HP_units.get(i).put("checked", false);

                }
            }
            HP_units.get(position).put("checked", true);
            unitAdapter.notifyDataSetChanged();
            if (unitlist.getVisibility() == View.VISIBLE) {
                unitlist.setVisibility(View.GONE);
                endView.setVisibility(View.GONE);
            }
            // Picking a unit also hides the drop-down and shows its name in txtUnit.
            selectedUnit = (Unit) HP_units.get(position).get("unit");
            txtUnit.setText(selectedUnit.getName());

            //根据用户选择的项目从所有的表单中筛选符合条件的展现出来
            if (showForms != null) {
                showForms.clear();
            } else {
                showForms = new ArrayList<ReportFormInfo>();
            }

            //如果是全部的话就全部展现出来
            if (position == 0) {
                showForms.addAll(allforms);
            } else {
                // A form matches when its unit's type equals the selected type; for example, with
                // selected type 3 and forms of types 3, 5 and 3, two forms are shown.
                for (int i = 0; i < allforms.size(); i++) {
                    if (allforms.get(i).getUnit().getType() == selectedUnit.getType()) {
                        showForms.add(allforms.get(i));
                    }
                }
            }
            if (showForms.size() > 0) {
                nocontent.setVisibility(View.GONE);
            } else {
                nocontent.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded only when the add screen returns RESULT_CANCELED for request 111.
        if (resultCode == RESULT_CANCELED && requestCode == 111) {
            allforms = DataSupport.where("controller_id = ?",
                    controller.getId() + "").find(ReportFormInfo.class);

            //每次添加完成重新获取需要展现出来的表单列表
            showForms.clear();
            // Here the "all" case is detected by a selected type of 0 rather than by list
            // position, and the same type comparison as the drop-down filter is reused.
            if (selectedUnit.getType() == 0) {
                showForms.addAll(allforms);
            } else {
                for (int i = 0; i < allforms.size(); i++) {
                    if (allforms.get(i).getUnit().getType() == selectedUnit.getType()) {
                        showForms.add(allforms.get(i));
                    }
                }
            }

            if (showForms.size() > 0) {
                nocontent.setVisibility(View.GONE);
            } else {
                nocontent.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isCandelete(int position) {
        // Every row may be slid open for deletion.
        return true;
    }

    @Override
    public void onEdit(int ID) {

    }

    @Override
    public void onDelete(int ID) {
        // The value passed in is used later as an index into showForms, so the list must not
        // change while the dialog is open.
        removeID = ID;
        dialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
        // The dialog is anchored at the bottom centre of the view with id main; its buttons report
        // to OnClick.
        dialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onBack() {

    }

    /**
     * Handles the delete dialog's buttons; only pop_delete acts, and every other id is ignored.
     */
    private View.OnClickListener OnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_delete:
                    String fileName = showForms.get(removeID).getFormName();
                    if (GSUtil.fileIsExists(filePath + fileName + ".xls")) {
                        // The database row and the list entries are removed only after the file is
                        // deleted; if deletion fails, a toast is shown and everything stays.
                        if (GSUtil.deleteFile(filePath + fileName + ".xls")) {
                            DataSupport.delete(ReportFormInfo.class, showForms.get(removeID).getId());
                            // allforms is matched by database id because its order differs from
                            // showForms once a filter is active.
                            for (int i = 0; i < allforms.size(); i++) {
                                if (allforms.get(i).getId() == showForms.get(removeID).getId()) {
                                    allforms.remove(i);
                                    break;
                                }
                            }
                            showForms.remove(removeID);
                            adapter.notifyDataSetChanged();
                            if (showForms.size() == 0) {
                                nocontent.setVisibility(View.VISIBLE);
                            } else {
                                nocontent.setVisibility(View.GONE);
                            }
                        } else {
                            GSUtil.showToast(ReportFormActivity.this, "删除失败", 0, 2, 1);
                            reportList.deleteItem();
                        }
                    } else {
                        // When the file is already missing, the database row and list entries are
                        // removed without deleting a file.
                        DataSupport.delete(ReportFormInfo.class, showForms.get(removeID).getId());
                        for (int i = 0; i < allforms.size(); i++) {
                            if (allforms.get(i).getId() == showForms.get(removeID).getId()) {
                                allforms.remove(i);
                                break;
                            }
                        }
                        showForms.remove(removeID);
                        adapter.notifyDataSetChanged();
                        if (showForms.size() == 0) {
                            nocontent.setVisibility(View.VISIBLE);
                        }
                    }

                    // The dialog is dismissed and the slide reset on every pop_delete outcome.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    reportList.deleteItem();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onSingleTapUp() {
        // A tap anywhere on the report list closes the open unit drop-down.
        if (unitlist.getVisibility() == View.VISIBLE) {
            unitlist.setVisibility(View.GONE);
            endView.setVisibility(View.GONE);
        }
    }

}
