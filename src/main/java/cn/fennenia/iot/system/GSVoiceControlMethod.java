/*
 * Scores and combines pinyin matches for voice commands. getPinyinMatchingResult rates how many
 * one- and two-syllable windows of a syllable list occur in a target string, on a 0 to 500 scale.
 * getVoiceResultArray then grows chains of consecutive, non-overlapping VoiceResult spans inside a
 * caller-owned result list, recursing until every chain is completed and summing each chain's
 * matching values. analyseVoiceStringOperationWithMatchingResult reads the operation pinyins of
 * one VoiceResult and writes operation codes back into it. VoiceResult and
 * VoicePinyinCalculatedResult are plain holders whose private fields these static methods read and
 * write directly.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.model.VoicePinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GSVoiceControlMethod {
    /// 获取拼音匹配结果
    /// - Parameters:
    ///   - mArray: 被匹配字符串数组
    ///   - mTargetString: 目标字符串
    ///   - mBool: 只验证首位
    /// - Returns: 结果
    public static long getPinyinMatchingResult(ArrayList<String> mArray, String mTargetString, boolean mBool) {
        // Null or empty input scores 0 before any division, so value_total is never 0 further
        // down.
        if (mArray == null || mArray.size() == 0) {
            return 0;
        }

        double marchCount = 0;
        double value_total = 0;

        // Maps each window text already seen to how many more occurrences of it in the target are
        // still unclaimed, kept as decimal text.
        HashMap<String, String> mdic_numOfKeys = new HashMap<>();
        // Window sizes are 1 and 2, or only 1 for a one-element list; each size slides over every
        // start position, so n syllables give n + (n - 1) windows when n is at least 2.
        for (int i = 1; i <= Math.min(mArray.size(), 2); i++)
        {
            int value_num = 0;
            while (value_num + i <= mArray.size())
            {
                value_total += 1;
                String str_check = "";
                for (int j = value_num; j < value_num + i; j++)
                {
                    String str_appending = "";
                    // With mBool set, only the first character of each syllable is used, so each
                    // element must be non-empty, because substring(0, 1) throws on an empty
                    // string.
                    if (mBool) {
                        str_appending = mArray.get(j).substring(0, 1);
                    }
                    else {
                        str_appending = mArray.get(j);
                    }

                    str_check =String.format("%s%s", str_check, str_appending);
                }

                value_num += 1;
                String str_numOfKeys = mdic_numOfKeys.get(str_check);
                if (str_numOfKeys == null) {
                    // String.split treats str_check as a regular expression. Padding the target
                    // with spaces keeps a match at either end from leaving an empty trailing piece
                    // that split would drop, so length - 1 is the occurrence count when the window
                    // holds no space.
                    String[] arr_componets =(" "+mTargetString+" ").split(str_check);
                    if (arr_componets.length > 1) {
                        marchCount += 1;
                    }

                    // Stores the occurrence count minus one, which is what remains for later
                    // windows with the same text; a window not found stores -1, which never
                    // counts.
                    mdic_numOfKeys.put(str_check, String.format("%d", arr_componets.length - 2));
                }
                else {
                    // A repeated window counts only while an unclaimed occurrence remains, so a
                    // syllable that appears twice in the list scores twice only if the target also
                    // contains it twice.
                    int value_lastNum = Integer.parseInt(str_numOfKeys);
                    if (value_lastNum > 0) {
                        marchCount += 1;
                        value_lastNum -= 1;
                        mdic_numOfKeys.remove(str_check);
                        mdic_numOfKeys.put(str_check, String.format("%d", value_lastNum));
                    }
                }
            }
        }
        // Example with mBool true: syllables da and kai against dakaideng give windows d, k and
        // dk; d and k match but dk does not, so (2 / 3) * 500 = 333.33, truncated to 333. With
        // mBool false, the windows da, kai and dakai all match and the score is 500.
        return (long)((marchCount / value_total) * 500);
    }

    ///  计算可行的结果
    /// -
    /// - Parameters:
    ///   - mResultArray: 已计算的结果
    ///   - mResourceArray: 全部的匹配结果
    ///   - mLocation: 当前计算的位置
    public static void getVoiceResultArray(ArrayList<VoicePinyinCalculatedResult> mResultArray, ArrayList<VoiceResult> mResourceArray, int mLocation) {
        // First call: mLocation is 0 and the result list is empty. mResourceArray must then be
        // non-empty, and its element at index 0 anchors the first step, so the list order decides
        // where chains start.
        if (mLocation == 0 && mResultArray.size() == 0) {
            VoiceResult mMatchingResult = mResourceArray.get(0);

            ArrayList<VoiceResult> arr_search_matchedItems = new ArrayList<>();

            for (int i = 0; i < mResourceArray.size(); i++) {
                VoiceResult item = mResourceArray.get(i);
                // Spans are half-open: an item joins the group when its start falls inside
                // [anchor.startID, anchor.endID), which includes the anchor itself when its start
                // is below its end.
                if (item.startID >= mMatchingResult.startID && item.startID < mMatchingResult.endID) {
                    arr_search_matchedItems.add(item);
                }
            }


            // Each grouped item seeds one open chain; its endID is where the next step looks for a
            // successor.
            for (VoiceResult item : arr_search_matchedItems) {
                VoicePinyinCalculatedResult mCalculatedResult = new VoicePinyinCalculatedResult();
                mCalculatedResult.indexString = String.format("%d_%d",item.startID, item.endID);
                mCalculatedResult.voicePinyinMatchingResults = new ArrayList<>();
                mCalculatedResult.voicePinyinMatchingResults.add(item);
                mCalculatedResult.calculatedValue = item.matchingValue;
                mCalculatedResult.completed = false;
                mCalculatedResult.endID = item.endID;
                mResultArray.add(mCalculatedResult);
            }
        }
        else {
            // Later calls work on the chain at mLocation; every chain before that index is already
            // completed.
            VoicePinyinCalculatedResult mCalculatedResult = mResultArray.get(mLocation);
            if (!mCalculatedResult.completed) {
                ArrayList<VoiceResult> arr_search_firstItem = new ArrayList<VoiceResult>();

                for (int i = 0; i < mResourceArray.size(); i++) {
                    VoiceResult item = mResourceArray.get(i);
                    // Only items starting at or after the chain's end qualify, so the spans in a
                    // chain never overlap.
                    if (item.startID >= mCalculatedResult.endID) {
                        arr_search_firstItem.add(item);
                    }
                }

                if (arr_search_firstItem == null || arr_search_firstItem.size() == 0) {
                    mCalculatedResult.completed = true;
                }
                else {
                    // The first qualifying item in list order anchors the step, as on the first
                    // call, and every item starting inside its span becomes an alternative
                    // continuation.
                    VoiceResult mMatchingResult = arr_search_firstItem.get(0);

                    ArrayList<VoiceResult> arr_search_matchedItems = new ArrayList<>();
                    for (int i = 0; i < mResourceArray.size(); i++) {
                        VoiceResult item = mResourceArray.get(i);
                        if (item.startID >= mMatchingResult.startID && item.startID < mMatchingResult.endID) {
                            arr_search_matchedItems.add(item);
                        }
                    }

                    // The chain is replaced in place by its extensions. Each insert at mLocation
                    // pushes the earlier ones to the right, so they end up in reverse group order,
                    // and the chain now at mLocation is the one processed next.
                    mResultArray.remove(mLocation);

                    for (VoiceResult item : arr_search_matchedItems) {
                        VoicePinyinCalculatedResult mCalculatedResult_new = new VoicePinyinCalculatedResult();
                        // indexString appends start_end for each step, for example 0_2,2_3, and
                        // calculatedValue is the running sum of matchingValue.
                        mCalculatedResult_new.indexString = String.format("%s,%d_%d",mCalculatedResult.indexString, item.startID, item.endID);

                        mCalculatedResult_new.voicePinyinMatchingResults = new ArrayList<>();
                        mCalculatedResult_new.voicePinyinMatchingResults.addAll(mCalculatedResult.voicePinyinMatchingResults);
                        mCalculatedResult_new.voicePinyinMatchingResults.add(item);
                        mCalculatedResult_new.calculatedValue = mCalculatedResult.calculatedValue + item.matchingValue;
                        mCalculatedResult_new.completed = false;
                        mCalculatedResult_new.endID = item.endID;
                        mResultArray.add(mLocation, mCalculatedResult_new);
                    }
                }
            }
            else {

                // Recursion stops only when the completed chain is the last entry; otherwise the
                // method moves on to the next chain.
                if (mLocation == mResultArray.size() - 1)
                {
                    mCalculatedResult.completed = true;
                    return;
                }
                mLocation = mLocation + 1;
            }

        }
        // Each step recurses once, so stack depth grows with the total number of extend and
        // advance steps. Example: A[0,2) worth 100, B[0,1) worth 50 and C[2,3) worth 80 give
        // chains 0_2 and 0_1, then 0_2,2_3 worth 180 and 0_1,2_3 worth 130, both completed.
        getVoiceResultArray(mResultArray, mResourceArray, mLocation);
    }

    ///  计算输入匹配结果
    /// -
    /// - Parameter
    /// - mMatchingResult: 匹配结果
    public static void analyseVoiceStringOperationWithMatchingResult(VoiceResult mMatchingResult) {

        // A single operation pinyin equal to that of 而 or 与 sets all three codes to -1 and
        // combinedStyle to OTO, and nothing else is scanned.
        if (mMatchingResult.operationPinyins.size() == 1) {
            String item_check = mMatchingResult.operationPinyins.get(0);
            if (item_check.equals(ChineseLetter.chineseStrToPinyin("而")) || item_check.equals(ChineseLetter.chineseStrToPinyin("与")))
            {
                mMatchingResult.operation = -1;
                mMatchingResult.operation_left = -1;
                mMatchingResult.operation_right = -1;
                mMatchingResult.combinedStyle = "OTO";
                return;
            }
        }

        // The value -1 means unset, so operation, operation_left and operation_right must be set
        // to -1 before the call; their int default of 0 would otherwise read as an already chosen
        // code. Writing code c follows one rule: if operation is set, it moves to operation_left,
        // c goes to operation_right and operation becomes -1; if nothing is set, operation becomes
        // c; otherwise operation_right is overwritten. Example: 打开 then 关 gives operation -1, left
        // 1, right 0.
        for (int j = 0; j < mMatchingResult.operationPinyins.size(); j++) {
            String item_check = mMatchingResult.operationPinyins.get(j);
            if (item_check.equals(ChineseLetter.chineseStrToPinyin("打")))
            {
                if (j < mMatchingResult.operationPinyins.size() - 1 && mMatchingResult.operationPinyins.get(j + 1).equals(ChineseLetter.chineseStrToPinyin("开"))) {
                    // j is advanced past the second syllable so the loop does not read it again as
                    // a word on its own.
                    j++;
                    if (mMatchingResult.operation != -1) {
                        mMatchingResult.operation_left = mMatchingResult.operation;
                        mMatchingResult.operation_right = 1;
                        mMatchingResult.operation = -1;
                    }
                    else {
                        if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1){
                            mMatchingResult.operation = 1;
                        }
                        else {
                            mMatchingResult.operation_right = 1;
                        }
                    }
                }
            }
            else if (item_check.equals(ChineseLetter.chineseStrToPinyin("开")))
            {
                if (j < mMatchingResult.operationPinyins.size() - 1 && mMatchingResult.operationPinyins.get(j + 1).equals(ChineseLetter.chineseStrToPinyin("启")))
                {
                    j++;
                    if (mMatchingResult.operation != -1)
                    {
                        mMatchingResult.operation_left = mMatchingResult.operation;
                        mMatchingResult.operation_right = 1;
                        mMatchingResult.operation = -1;
                    }
                    else
                    {
                        if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1)
                            mMatchingResult.operation = 1;
                        else
                            mMatchingResult.operation_right = 1;
                    }
                }
                else if (j < mMatchingResult.operationPinyins.size() - 1 && mMatchingResult.operationPinyins.get(j + 1).equals(ChineseLetter.chineseStrToPinyin("关")))
                {
                    // 开关 followed by 闭 or 上 always gives right 0, with left taken from the pending
                    // operation or set to 1. Without that third syllable nothing is written here,
                    // and 关 is then read on the next pass as code 0.
                    if (j < mMatchingResult.operationPinyins.size() - 2 && (mMatchingResult.operationPinyins.get(j + 2).equals(ChineseLetter.chineseStrToPinyin("闭")) || mMatchingResult.operationPinyins.get(j + 2).equals(ChineseLetter.chineseStrToPinyin("上"))))
                    {
                        j += 2;
                        if (mMatchingResult.operation != -1)
                        {
                            mMatchingResult.operation_left = mMatchingResult.operation;
                            mMatchingResult.operation_right = 0;
                            mMatchingResult.operation = -1;
                        }
                        else
                        {
                            mMatchingResult.operation_left = 1;
                            mMatchingResult.operation_right = 0;
                            mMatchingResult.operation = -1;
                        }
                    }

                }
                else
                {
                    // 开 followed by neither 启 nor 关 writes code 1 on its own.
                    if (mMatchingResult.operation != -1)
                    {
                        mMatchingResult.operation_left = mMatchingResult.operation;
                        mMatchingResult.operation_right = 1;
                        mMatchingResult.operation = -1;
                    }
                    else
                    {
                        if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1)
                            mMatchingResult.operation = 1;
                        else
                            mMatchingResult.operation_right = 1;

                    }
                }

            }
            else if (item_check.equals(ChineseLetter.chineseStrToPinyin("关")))
            {
                if (mMatchingResult.operation != -1)
                {
                    mMatchingResult.operation_left = mMatchingResult.operation;
                    mMatchingResult.operation_right = 0;
                    mMatchingResult.operation = -1;
                }
                else
                {
                    if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1)
                        mMatchingResult.operation = 0;
                    else
                        mMatchingResult.operation_right = 0;
                }
            }
            else if (item_check.equals(ChineseLetter.chineseStrToPinyin("暂")))
            {
                // 暂 without 停 writes nothing, just as 打 without 开 does, and the following syllable
                // is read on the next pass.
                if (j < mMatchingResult.operationPinyins.size() - 1 && mMatchingResult.operationPinyins.get(j + 1).equals(ChineseLetter.chineseStrToPinyin("停")))
                {
                    j++;
                    if (mMatchingResult.operation != -1)
                    {
                        mMatchingResult.operation_left = mMatchingResult.operation;
                        mMatchingResult.operation_right = 2;
                        mMatchingResult.operation = -1;
                    }
                    else
                    {
                        if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1)
                            mMatchingResult.operation = 2;
                        else
                            mMatchingResult.operation_right = 2;
                    }
                }
            }
            else if (item_check.equals(ChineseLetter.chineseStrToPinyin("停")))
            {
                if (mMatchingResult.operation != -1)
                {
                    mMatchingResult.operation_left = mMatchingResult.operation;
                    mMatchingResult.operation_right = 2;
                    mMatchingResult.operation = -1;
                }
                else
                {
                    if (mMatchingResult.operation_left == -1 && mMatchingResult.operation_right == -1)
                        mMatchingResult.operation = 2;
                    else
                        mMatchingResult.operation_right = 2;

                }
            }
        }
    }

    /**
     * One matched span of the input, from startID up to but not including endID, with its score
     * and the operation codes that analyseVoiceStringOperationWithMatchingResult fills in.
     */
    public static class VoiceResult {

        private long matchingValue;

        private int endID;

        private int startID;

        private boolean containSwitchOrRemote = false;

        private int operation;

        private int operation_left;

        private int operation_right;

        private String combinedStyle;

        private ArrayList<VoicePinyin> voicePinyins = new ArrayList<>();

        /**
         * Scanned in index order for operation words; two- and three-syllable words must sit in
         * adjacent entries.
         */
        private ArrayList<String> operationPinyins = new ArrayList<>();

        public VoiceResult() {

        }

        public long getMatchingValue() {
            return matchingValue;
        }

        public void setMatchingValue(long matchingValue) {
            this.matchingValue = matchingValue;
        }

        public int getEndID() {
            return endID;
        }

        public void setEndID(int endID) {
            this.endID = endID;
        }

        public int getStartID() {
            return startID;
        }

        public void setStartID(int startID) {
            this.startID = startID;
        }

        public boolean isContainSwitchOrRemote() {
            return containSwitchOrRemote;
        }

        public void setContainSwitchOrRemote(boolean containSwitchOrRemote) {
            this.containSwitchOrRemote = containSwitchOrRemote;
        }

        public int getOperation() {
            return operation;
        }

        public void setOperation(int operation) {
            this.operation = operation;
        }

        public int getOperation_left() {
            return operation_left;
        }

        public void setOperation_left(int operation_left) {
            this.operation_left = operation_left;
        }

        public int getOperation_right() {
            return operation_right;
        }

        public void setOperation_right(int operation_right) {
            this.operation_right = operation_right;
        }

        public String getCombinedStyle() {
            return combinedStyle;
        }

        public void setCombinedStyle(String combinedStyle) {
            this.combinedStyle = combinedStyle;
        }

        public List<VoicePinyin> getVoicePinyins() {
            return voicePinyins;
        }

        public void setVoicePinyins(ArrayList<VoicePinyin> voicePinyins) {
            this.voicePinyins = voicePinyins;
        }

        public ArrayList<String> getOpeartionPinyins() {
            return operationPinyins;
        }

        public void setOpeartionPinyins(ArrayList<String> opeartionPinyins) {
            this.operationPinyins = opeartionPinyins;
        }
    }

    /**
     * One candidate chain of VoiceResult spans built by getVoiceResultArray; endID is the end of
     * its last span, and completed is set once no span starts at or after it.
     */
    public static class VoicePinyinCalculatedResult {

        private long calculatedValue;

        private long endID;

        private String indexString;

        private boolean completed = false;

        private ArrayList<VoiceResult>  voicePinyinMatchingResults = new ArrayList<>();

        public VoicePinyinCalculatedResult(){

        }
        public long getCalculatedValue() {
            return calculatedValue;
        }

        public void setCalculatedValue(long calculatedValue) {
            this.calculatedValue = calculatedValue;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public long getEndID() {
            return endID;
        }

        public void setEndID(long endID) {
            this.endID = endID;
        }

        public String getIndexString() {
            return indexString;
        }

        public void setIndexString(String indexString) {
            this.indexString = indexString;
        }

        public ArrayList<VoiceResult> getVoicePinyinMatchingResults() {
            return voicePinyinMatchingResults;
        }

        public void setVoicePinyinMatchingResults(ArrayList<VoiceResult> voicePinyinMatchingResults) {
            this.voicePinyinMatchingResults = voicePinyinMatchingResults;
        }
    }
}
