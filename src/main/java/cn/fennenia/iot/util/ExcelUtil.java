/*
 * Exports rows of readings to an .xls workbook with the jxl library under GSUtil.gsPath, after
 * checking that external storage is mounted and has at least 1,000,000 bytes free. A failed check
 * shows a Toast and writes nothing. The sheet gets a styled header row from getHeader, then one
 * row per map, and errors from file creation or jxl propagate to the caller.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtil {

    /**
     * Evaluated once when the class loads; getAvailableStorage measures free space on this root,
     * not on the target directory.
     */
    public static String root = Environment.getExternalStorageDirectory()
            .getPath();

    /**
     * 向excel中写数据
     * parameters ： exportOrder:需要写入表格的数据内容(每个HashMap对象作为一行数据遍历写入)
     * fileName:excel文件名  path:相对于GSUtil.gsPath的目录
     */
    public static void writeExcel(Context c, List<HashMap<String, String>> exportOrder, String fileName, String path) throws Exception {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            // 检测SD卡是否可用
            Toast.makeText(c, "SD卡不可用,请检查\"存储空间\"权限是否打开", Toast.LENGTH_LONG).show();
        } else {
            if (getAvailableStorage() >= 1000000) {

                String[] title = {"时间", "最大值", "最小值"};
                File file;
                File dir = new File(GSUtil.gsPath + path);
                // An existing file with the same name is overwritten by the FileOutputStream
                // below.
                file = new File(dir, fileName + ".xls");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Closed in the finally block whether or not the workbook write succeeds.
                OutputStream os = new FileOutputStream(file);
                try {
                WritableWorkbook wwb = Workbook.createWorkbook(os);
                WritableSheet sheet = wwb.createSheet("报表", 0);

                for (int i = 0; i < title.length; i++) {
                    Label label = new Label(i, 0, title[i], getHeader());
                    sheet.addCell(label);
                }

                // Row 0 holds the header, so list index i goes to row i + 1; columns 0 to 2 take
                // the map values for dateTime, maxValue and minValue.
                for (int i = 0; i < exportOrder.size(); i++) {
                    Label ordernum = new Label(0, i + 1, exportOrder.get(i).get("dateTime"));
                    Label restaurantname = new Label(1, i + 1, exportOrder.get(i).get("maxValue"));
                    Label name = new Label(2, i + 1, exportOrder.get(i).get("minValue"));


                    sheet.addCell(ordernum);
                    sheet.addCell(restaurantname);
                    sheet.addCell(name);
                }

                Toast.makeText(c, "写入成功", Toast.LENGTH_LONG).show();

                wwb.write();
                wwb.close();
                } finally {
                    os.close();
                }
            } else {
                Toast.makeText(c, "SD卡内存不足", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds a new format on each call: bold 10-point Times, blue, centred both ways; a
     * WriteException while styling is printed and the partly styled format is still returned.
     */
    public static WritableCellFormat getHeader() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10,
                WritableFont.BOLD);// 定义字体
        try {
            font.setColour(Colour.BLUE);// 蓝色字体
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            format.setAlignment(jxl.format.Alignment.CENTRE);// 左右居中
            format.setVerticalAlignment(jxl.format.VerticalAlignment.CENTRE);// 上下居中
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    private static long getAvailableStorage() {

        StatFs stat = new StatFs(root);

        // Example: 250 available blocks of 4096 bytes give 1,024,000 bytes, which passes the
        // 1,000,000 check in writeExcel; 244 blocks give 999,424 and fail it.
        long blockSize = stat.getBlockSize();

        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
    }
}
