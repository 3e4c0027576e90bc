/*
 * Turns a recognized utterance into a VoiceCommand. parsingTheVoiceString splits the text into
 * characters and per-character syllables and matches each position against the user's VoicePinyin
 * rows and the shared talkword rows through getMatchesWithResourceArray. GSVoiceControlMethod then
 * combines those matches into scored segmentations, of which one must survive the ranking. The
 * text left between segments becomes operation gaps whose on, off or stop values spread onto the
 * segments. screeningVoiceResult resolves each segment into scenes, devices, units, preset points
 * or commands while threading the current scene and device forward. setTalkWords keeps the stored
 * TalkWord rows in line with getTalkwordTypes.
 */
package cn.fennenia.iot.system;

import android.content.ContentValues;

import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.PresetPoint_Command;
import cn.fennenia.iot.model.RelatedDevice;
import cn.fennenia.iot.model.RelatedUnit;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.SystemCommand;
import cn.fennenia.iot.model.TalkWord;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.util.SqlManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * All members are static and no call leaves state behind; the only shared data are the three
 * operation syllable arrays, built once from ChineseLetter when the class loads.
 */
public class GSVoiceRecgnizer {
	
	// “开”、“关”、“停”操作指令的拼音
	private static String[] marr_operations_checkPinyinArrayList_on={ChineseLetter.chineseStrToPinyin("开").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("打开").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("开启").replace("_", "")};
	/**
	 * Each entry is an off word's syllable string with underscores stripped. isOperationPinyin
	 * compares these with VoicePinyin.getPinyin by exact equality, checking the on array first,
	 * then this one, then the stop array.
	 */
	private static String[] marr_operations_checkPinyinArrayList_off={ChineseLetter.chineseStrToPinyin("关").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("关闭").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("关掉").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("关上").replace("_", "")};
	/**
	 * Stop words map to operation value 2 in isOperationPinyin, the value
	 * getOperationUnitInDeviceWithResult looks for when a segment asks a device to stop.
	 */
	private static String[] marr_operations_checkPinyinArrayList_stop={ChineseLetter.chineseStrToPinyin("停").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("暂停").replace("_", ""),
			ChineseLetter.chineseStrToPinyin("停止").replace("_", "")};
	
	// 获取发音拼音分析结果
	public static VoiceCommand parsingTheVoiceString(String mStr,Scene currentScene,Device currentDevice)
	{
		// Null comes back in three cases: empty input, a pinyin split without exactly three
		// entries, and no AppInfo row with id 1. Every other path returns a VoiceCommand whose
		// effective field says whether a usable match was found.
		if(mStr==null || mStr.equals(""))
		{
			return null;
		}
		else
		{
			String[] marr_allPinyin=ChineseLetter.getPinyin(mStr);
			// ChineseLetter.getPinyin must give exactly three entries: index 0 is read below as
			// underscore-joined syllables and the last index as the character string, so any other
			// shape is rejected.
			if(marr_allPinyin.length!=3)
			{
				return null;
			}
			else 
			{
				VoiceCommand mVoiceCommand;
				
				// The AppInfo row with id 1 supplies the username and jid that form the owner key
				// of the user's VoicePinyin rows; when it is missing the final else returns null.
				AppInfo appInfo=DataSupport.find(AppInfo.class,1);
				if(appInfo!=null)
				{
					// effective starts at 1 and matchValue at 0 until the ranking below changes
					// them; mScene and mDevice start as the caller's context and are later
					// overwritten with the context left after the last segment.
					mVoiceCommand=new VoiceCommand();
					mVoiceCommand.commandString=mStr;
					mVoiceCommand.matchValue=0;
					mVoiceCommand.effective=1;
					mVoiceCommand.mScene=currentScene;
					mVoiceCommand.mDevice=currentDevice;
					mVoiceCommand.commandType=commandType.voiceResult.ordinal();
					mVoiceCommand.marr_items=new ArrayList<GSVoiceRecgnizer.VoicePinyinMatchingResult>();
					
					// 初试化结果数组
					ArrayList<VoicePinyinMatchingResult> marr_resources=new ArrayList<GSVoiceRecgnizer.VoicePinyinMatchingResult>();
					
					// Character positions in this string are also used as indexes into
					// marr_voiceString_pinyin and into mStr, so the code relies on one syllable
					// per character and on mStr having the same length as this string.
					String str_voiceString_logogram=marr_allPinyin[marr_allPinyin.length-1];
					String[] allPinyins=marr_allPinyin[0].split("_");
					
					// 初试化将要用于匹配的语音拼音数组
					ArrayList<String> marr_voiceString_pinyin=new ArrayList<String>();
					
					// Rows owned by either the user key or the shared "talkword" owner are loaded
					// once per call; setTalkWords writes the talkword rows with that owner.
					// Ordering by pinyin_logogram fixes the order in which equal-score candidates
					// reach getMatchesWithResourceArray.
					List<VoicePinyin> arr_resource_voicepinyin=DataSupport.where("owner = ? OR owner = ?" ,appInfo.getUsername()+"_"+appInfo.getJid(),"talkword")
							.order("pinyin_logogram asc").find(VoicePinyin.class);
					
					for (int i = 0; i < allPinyins.length; i++) {
						marr_voiceString_pinyin.add(allPinyins[i]);
					}
					
					// Each character position i gets two candidate passes. Both append into the
					// same marr_resources list, which keeps at most one result per start and end
					// span.
					for (int i = 0; i < str_voiceString_logogram.length(); i++) {
						/*
						 * 开始语音汉字字符串的拆分
						 * */
						
						String str_search=str_voiceString_logogram.substring(i,i+1);
						
						/*
						 * 开始将资源字符串和目标汉字字符串进行拆分判断
						 * */
						
						List<VoicePinyin> marr_search_1=new ArrayList<VoicePinyin>();
						// First pass: resources whose character string begins with the character
						// at i. Rows with a null logogram are skipped because calling startsWith
						// on null would throw.
						for (int j = 0; j < arr_resource_voicepinyin.size(); j++) {
							VoicePinyin item_VoicePinyin=arr_resource_voicepinyin.get(j);
							
							if(item_VoicePinyin.getPinyin_logogram()==null)
								continue;
							
							if(item_VoicePinyin.getPinyin_logogram().startsWith(str_search))
							{
								marr_search_1.add(item_VoicePinyin);
							}
						}
						// getMatchesWithResourceArray first removes operation words from
						// marr_search_1, then scores the rest against the text from position i
						// onward.
						getMatchesWithResourceArray(marr_search_1, str_voiceString_logogram, marr_voiceString_pinyin, i, marr_resources);
						
						/*
						 * 开始将资源辅音字符串和目标辅音字符串进行拆分判断
						 * */
						
						List<VoicePinyin> marr_search_2=new ArrayList<VoicePinyin>();
						
						// Second pass: resources whose second character equals the character at i,
						// so a name can still be tried when only its second character lines up
						// with the speech.
						if(i==0)
						{
							for (int j = 0; j < arr_resource_voicepinyin.size(); j++) 
							{
								VoicePinyin item_VoicePinyin=arr_resource_voicepinyin.get(j);
								if(item_VoicePinyin.getPinyin_logogram()==null)
									continue;
								
								// 如果资源辅音字符串的长度小于目标分析汉字的字符串，跳过
								if(item_VoicePinyin.getPinyin_logogram().length()>=str_search.length()+1)
								{
									// substring(1, 2) needs a name of at least two characters,
									// which the length test above ensures; shorter names are
									// skipped.
									String sub=item_VoicePinyin.getPinyin_logogram().substring(1,str_search.length()+1);
									if(sub.startsWith(str_search))
									{
										marr_search_2.add(item_VoicePinyin);
									}
								}
								else
									continue;
							}
						}
						else 
						{
							// For i above 0, a resource whose first character equals the previous
							// spoken character is left out, since the first pass at i-1 already
							// offered it. Example: resource 大门 and speech 开门. At i=1 the second
							// character 门 matches and 大 differs from 开, so 大门 is scored from
							// position 1.
							for (int j = 0; j < arr_resource_voicepinyin.size(); j++) {
								VoicePinyin item_VoicePinyin=arr_resource_voicepinyin.get(j);
								
								if(item_VoicePinyin.getPinyin_logogram()==null)
									continue;
								
								// 如果资源字符串的长度小于目标分析汉字的字符串，跳过
								if(item_VoicePinyin.getPinyin_logogram().length()>=str_search.length()+1)
								{
									String sub=item_VoicePinyin.getPinyin_logogram().substring(1,str_search.length()+1);
									
									if(sub.equals(str_search))
									{
										if(!item_VoicePinyin.getPinyin_logogram().startsWith(str_voiceString_logogram.substring(i-1, i)))
										{
											marr_search_2.add(item_VoicePinyin);
										}
									}
								}
								else
									continue;
							}
						}
						
						// Second-pass candidates are scored from position i, so their span starts
						// at i even though the resource's first character has no spoken
						// counterpart.
						getMatchesWithResourceArray(marr_search_2, str_voiceString_logogram, marr_voiceString_pinyin, i, marr_resources);
					}
					
					// With no scored span at all, the command comes back with effective 0 and an
					// empty item list.
					if(marr_resources.size()==0)
					{
						mVoiceCommand.effective=0;
						return mVoiceCommand;
					}
					else 
					{
						// 将结果按照StartID从小到大，EndID从大到小的原则进行排序
						Collections.sort(marr_resources, new Comparator<VoicePinyinMatchingResult>() {
							@Override
							public int compare(VoicePinyinMatchingResult lhs, VoicePinyinMatchingResult rhs) {
								// Spans are ordered by startID ascending, then endID descending,
								// so longer spans come first among those that start together.
								// Example: spans 0–2, 0–3 and 1–2 sort to 0–3, 0–2, 1–2.
								if(rhs.getStartID()!=lhs.getStartID())
									return (lhs.getStartID()-rhs.getStartID());
								else 
									return (rhs.getEndID()-lhs.getEndID());
							}
						});
		
						// The matches are copied into a list of the base VoiceResult type for
						// getVoiceResultArray, which fills marr_results starting from index 0.
						// Each entry exposes a calculated value, an index string and its matching
						// results, which are cast back to VoicePinyinMatchingResult below.
						ArrayList<GSVoiceControlMethod.VoiceResult> marr_resources_2=new ArrayList<GSVoiceControlMethod.VoiceResult>();
						marr_resources_2.addAll(marr_resources);
						ArrayList<GSVoiceControlMethod.VoicePinyinCalculatedResult> marr_results=new ArrayList<GSVoiceControlMethod.VoicePinyinCalculatedResult>();
						GSVoiceControlMethod.getVoiceResultArray(marr_results, marr_resources_2, 0);
						
						/*
						 * 查找计算结果中的最佳推荐结果
						 * 	1，基本策略是出现在越后面的符合拼音分析结果，是准备往后面追加的结果，所以越有效；
						 *  2，对上一条结果再进行补充，即如果合格结果的匹配值是最高值，则进行最高值的比较工作，如果最高值相同，则找到公共的结果排除掉，保留剩余的结果
						 * */
						
						// 符合条件的最佳结果值
						long value_calculated=0;
						// value_calculated, value_count and value_totalLength_current hold the
						// best score, segment count and covered length so far. Every entry still
						// kept after index i shares all three values.
						int value_count=0;
						int value_totalLength_current=0;
						// Walking from the end lets remove(i) drop the current entry without
						// shifting entries not yet visited. Trimming the tail never touches
						// indexes below i.
						for (int i = marr_results.size()-1; i>=0; i--) 
						{
							// 获取计算结果
							GSVoiceControlMethod.VoicePinyinCalculatedResult mCalculatedResult=marr_results.get(i);
							
							// The index string lists comma-separated spans whose first and last
							// underscore-separated numbers are a start and an end. The differences
							// are summed, so 0_2,2_5 gives 2+3=5.
							int value_totalLength_check=0;
							String[] arr_indexString=mCalculatedResult.getIndexString().split(",");
							for (String item:arr_indexString){
								String[] arr_rows=item.split("_");
								value_totalLength_check+=Integer.parseInt(arr_rows[arr_rows.length-1])-Integer.parseInt(arr_rows[0]);
							}
							
							// The last entry seeds the best values; it leaves the list only when
							// an earlier entry beats it and the tail is trimmed.
							if(i==marr_results.size()-1)
							{
								// 把最后一条记录的结果作为初始比较值
								value_calculated=mCalculatedResult.getCalculatedValue();
								value_count=mCalculatedResult.getVoicePinyinMatchingResults().size();
								value_totalLength_current=value_totalLength_check;
							}
							else 
							{
								// Ranking order: the higher calculated value wins, then fewer
								// segments, then the smaller covered length. Full ties go to the
								// duplicate check.
								if(mCalculatedResult.getCalculatedValue()<value_calculated)
								{
									// 如果该值小于当前的最高值，排除掉
									marr_results.remove(i);
								}
								else if(mCalculatedResult.getCalculatedValue()>value_calculated)
								{
									// 将计算值小于当前值的结果排除掉
									while (marr_results.size()>i+1) {
										// A higher value outranks every entry kept so far, all of
										// which sit after i, so the list is cut back to i+1 before
										// the best values move to this entry.
										marr_results.remove(marr_results.size()-1);
									}
									
									// 用当前值更新最高值
									value_calculated=mCalculatedResult.getCalculatedValue();
									value_count=mCalculatedResult.getVoicePinyinMatchingResults().size();
									value_totalLength_current=value_totalLength_check;
								}
								else 
								{
									// 如果计算值相同，则比较两个结果的个数
									if(mCalculatedResult.getVoicePinyinMatchingResults().size()>value_count)
									{
										// At an equal value, a segmentation with more segments
										// loses to the kept ones.
										marr_results.remove(i);
									}
									else
									{
										if(mCalculatedResult.getVoicePinyinMatchingResults().size()<value_count)
										{
											// Fewer segments at an equal value wins: the kept tail
											// is dropped and this entry's count and length become
											// the reference, while value_calculated stays because
											// it is equal.
											while (marr_results.size()>i+1) {
												marr_results.remove(marr_results.size()-1);
											}
											value_count=mCalculatedResult.getVoicePinyinMatchingResults().size();
											value_totalLength_current=value_totalLength_check;
										}
										else 
										{
											// 如果计算个数相同，则比较两个结果的有效字符总长度
											if(value_totalLength_current>value_totalLength_check)
											{
												// Same value and count but a smaller covered length
												// wins, since the test is best > check; the tail is
												// dropped and this entry becomes the reference.
												while (marr_results.size()>i+1) {
													marr_results.remove(marr_results.size()-1);
												}
												value_count=mCalculatedResult.getVoicePinyinMatchingResults().size();
												value_totalLength_current=value_totalLength_check;
											}
											else if(value_totalLength_current>=value_totalLength_check)
											{
												// 有效字符总长度相同时进行重复值的比较，如果与后面的某个结果完全重复，则剔除掉当前结果
												for (int j = i+1; j < marr_results.size(); j++) {
													GSVoiceControlMethod.VoicePinyinCalculatedResult mCalculatedResult_check=marr_results.get(j);
													
													boolean needToDel=false;
													for (int k = 0; k < mCalculatedResult.getVoicePinyinMatchingResults().size(); k++) {
														// 进行Value值的比较，即比较两边的语音字符串Value是否相同
														VoicePinyinMatchingResult mMatchingResult=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(k);
														VoicePinyinMatchingResult mMatchingResult_check=(VoicePinyinMatchingResult)mCalculatedResult_check.getVoicePinyinMatchingResults().get(k);
														
														// Different numbers of candidate pinyins in a
														// segment mean the entries differ, so the comparison
														// stops without marking a duplicate.
														if(mMatchingResult.getVoicePinyins().size()!=mMatchingResult_check.getVoicePinyins().size())
														{
															// 拼音结果个数不同，不是重复值，跳出循环
															break;
														}
														
														if(mMatchingResult.getVoicePinyins().size()==1)
														{
															// 直接进行Value值里面内容的比较
															VoicePinyin mVoicePinyin=mMatchingResult.getVoicePinyins().get(0);
															VoicePinyin mVoicePinyin_check=mMatchingResult_check.getVoicePinyins().get(0);
															
															// A single-pinyin segment differs when an object
															// linked from this entry's pinyin is missing from,
															// or has another id in, the other pinyin; links set
															// only on the other pinyin are not checked. For a 抓图
															// system command the segments' own scenes are
															// compared too, when both are set.
															if((mVoicePinyin.getScene()!=null && (mVoicePinyin_check.getScene()==null || mVoicePinyin.getScene().getId()!=mVoicePinyin_check.getScene().getId()))
																|| (mVoicePinyin.getDevice()!=null && (mVoicePinyin_check.getDevice()==null || mVoicePinyin.getDevice().getId()!=mVoicePinyin_check.getDevice().getId()))
																|| (mVoicePinyin.getUnit()!=null && (mVoicePinyin_check.getUnit()==null || mVoicePinyin.getUnit().getId()!=mVoicePinyin_check.getUnit().getId()))
																|| (mVoicePinyin.getPreset()!=null && (mVoicePinyin_check.getPreset()==null || mVoicePinyin.getPreset().getId()!=mVoicePinyin_check.getPreset().getId()))
																|| (mVoicePinyin.getTalkWord()!=null && (mVoicePinyin_check.getTalkWord()==null || mVoicePinyin.getTalkWord().getId()!=mVoicePinyin_check.getTalkWord().getId()))
																|| (mVoicePinyin.getCommand()!=null && (mVoicePinyin_check.getCommand()==null || mVoicePinyin.getCommand().getId()!=mVoicePinyin_check.getCommand().getId()))
																|| (mVoicePinyin.getCameraCommand()!=null && (mVoicePinyin_check.getCameraCommand()==null || mVoicePinyin.getCameraCommand().getId()!=mVoicePinyin_check.getCameraCommand().getId()))
																|| (mVoicePinyin.getSystemCommand()!=null && (mVoicePinyin_check.getSystemCommand()==null || mVoicePinyin.getSystemCommand().getId()!=mVoicePinyin_check.getSystemCommand().getId()
																	|| (mVoicePinyin.getSystemCommand().getName().equals("抓图") && mMatchingResult.getmScene()!=null && mMatchingResult_check.getmScene()!=null && mMatchingResult.getmScene().getId()!=mMatchingResult_check.getmScene().getId()))))
															{
																//如果内容不相同的话，跳出循环进行下次List大循环
																break;
															}
														}
														else 
														{
															// 如果是两项以上VALUE的话，利用语音字符串ID的长度来判断是否为重复值
															if(!(mMatchingResult.getStartID()==mMatchingResult_check.getStartID() && mMatchingResult.getEndID()==mMatchingResult_check.getEndID()))
															{
																//如果Start和End区间不同的话，跳出循环进行下次List大循环
																break;
															}
														}
														
														// Multi-pinyin segments above count as equal only
														// when start and end match. Reaching the last k
														// without a break means every segment matched, so
														// the entry is a duplicate.
														if(k==mCalculatedResult.getVoicePinyinMatchingResults().size()-1)
														{
															needToDel=true;
														}
													}
													
													if(needToDel)
													{
														// Once entry i is removed the j loop must stop,
														// because i no longer refers to this entry.
														marr_results.remove(i);
														break;
													}	
												}
											}
											else
											{
												// A larger covered length than the kept entries
												// loses.
												marr_results.remove(i);
											}
										}
									}
								}
							}
						}

						// 在推荐结果集中找到最佳推荐结果
						/*
						 *  搜索marr_results最佳推荐结果
						 *  第一步：对所有的匹配结果进行筛选要处理的部分
						 *  第二步：对结果进行分区合并
						 *  第三步：得到最终处理结果
						 * */
						
						if(marr_results.size()>1)
						{
							// Two or more entries left means several segmentations tied on value,
							// count and length without being duplicates. The command is returned
							// with effective 0 and no items.
							mVoiceCommand.effective=0;
							return mVoiceCommand;
						}
						
						// matchValue becomes the calculated value of the surviving segmentation.
						mVoiceCommand.matchValue=value_calculated;
						
						// 获取最优匹配结果
						GSVoiceControlMethod.VoicePinyinCalculatedResult mCalculatedResult=marr_results.get(0);
						
						// 将最优结果重新进行分区以剔除掉不相干的部分，主要是为了得到区分开的命令部分和“操作”指令部分
						// 初始化EndID(总汉字字符串长度)
						int value_endID=str_voiceString_logogram.length();
						// marr_operations collects the text gaps in spoken order: index 0 is the
						// gap before the first segment and index n the gap after segment n-1, one
						// more entry than there are segments.
						ArrayList<VoicePinyinMatchingResult> marr_operations=new ArrayList<VoicePinyinMatchingResult>();
						// Segments are visited last to first, so value_endID, which starts at the
						// character count, always marks where the segment to the right of the
						// current gap begins.
						for (int i = mCalculatedResult.getVoicePinyinMatchingResults().size()-1; i >=0 ; i--) {
							VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i);
							mMatchingResult_obj.setIgnored(false);
							mMatchingResult_obj.setSingleItem(false);
							// commandString slices mStr with positions taken from the character
							// string.
							mMatchingResult_obj.setCommandString(mStr.substring(mMatchingResult_obj.getStartID(), mMatchingResult_obj.getEndID()));
							
							// -1 means no operation and "0" is the plain combined style; the
							// propagation loop below fills these in from the gaps.
							mMatchingResult_obj.setOperation(-1);
							mMatchingResult_obj.setOperation_left(-1);
							mMatchingResult_obj.setOperation_right(-1);
							mMatchingResult_obj.setCombinedStyle("0");
							
							/* 
							 * 获取前后的无用字符串步骤
							 * mEndID到value_endID之间的汉字字符串就是“操作”指令部分
							 * */
							
							VoicePinyinMatchingResult mMatchingResult_operation=new VoicePinyinMatchingResult();
							mMatchingResult_operation.setOperation(-1);
							mMatchingResult_operation.setOperation_left(-1);
							mMatchingResult_operation.setOperation_right(-1);
							// The gap runs from this segment's end to value_endID. Example: for
							// 客厅灯开 with one segment spanning 0 to 3 and value_endID 4, the gap is
							// 3 to 4 and holds the syllable of 开.
							mMatchingResult_operation.setStartID(mMatchingResult_obj.getEndID());
							mMatchingResult_operation.setEndID(value_endID);
							mMatchingResult_operation.setOpeartionPinyins(new ArrayList<String>());
							for (int j = mMatchingResult_operation.getStartID(); j < mMatchingResult_operation.getEndID(); j++) 
							{
								mMatchingResult_operation.getOpeartionPinyins().add(marr_voiceString_pinyin.get(j));
							}
							// The same list object becomes this segment's marr_later and, just
							// below, the next segment's marr_above. Both therefore see the words
							// between them, which TalkWord_analyseDeviceWithAbove later uses to
							// rank devices.
							mMatchingResult_obj.setMarr_later(mMatchingResult_operation.getOpeartionPinyins());
							
							// 将剩余的“操作”指令赋值给后面一个VoicePinyinMatchingResult对象中的marr_above
							if(i<mCalculatedResult.getVoicePinyinMatchingResults().size()-1)
							{
								// 如果i不是最后一条记录，进行后一条记录内的marr_above赋值
								VoicePinyinMatchingResult mMatchingResult_obj_last=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i+1);
								// Only the segment to the right gets marr_above from here; the
								// first segment gets its own in the i == 0 branch.
								mMatchingResult_obj_last.setMarr_above(mMatchingResult_operation.getOpeartionPinyins());
							}
							
							// 只有在<EndID的时候进行，等于EndID则表示后面没有多余的字符串，不需要进行Operation分析
							if(mMatchingResult_obj.getEndID()<value_endID)
							{
								// 开始进行关于“操作”指令的分析判断
								GSVoiceControlMethod.analyseVoiceStringOperationWithMatchingResult(mMatchingResult_operation);
							}
							
							// analyseVoiceStringOperationWithMatchingResult ran only for a
							// non-empty gap, so an empty gap keeps every operation field at -1.
							// Inserting at the front keeps marr_operations in spoken order
							// although segments are walked backwards.
							marr_operations.add(0, mMatchingResult_operation);
							
							// 用mStartID更新value_endID的值
							value_endID=mMatchingResult_obj.getStartID();
							
							// At the first segment, the text before it becomes that segment's
							// marr_above and a leading gap entry. The loop then stops, which is
							// also its normal end because i is 0.
							if(i==0)
							{
								// 当判段到i=0时，开始获取value_endID之前的可能含有的“操作”指令字符串
								mMatchingResult_obj.setMarr_above(new ArrayList<String>());
								for (int j = 0; j < value_endID; j++) 
								{
									mMatchingResult_obj.getMarr_above().add(marr_voiceString_pinyin.get(j));
								}
								
								VoicePinyinMatchingResult mMatchingResult_operation_1=new VoicePinyinMatchingResult();
								mMatchingResult_operation_1.setOperation(-1);
								mMatchingResult_operation_1.setOperation_left(-1);
								mMatchingResult_operation_1.setOperation_right(-1);
								// In the 客厅灯开 example value_endID is 0 here, so marr_above is
								// empty, the leading gap spans 0 to 0, and it is not analysed.
								mMatchingResult_operation_1.setStartID(0);
								mMatchingResult_operation_1.setEndID(value_endID);
								mMatchingResult_operation_1.setOpeartionPinyins(new ArrayList<String>());
								for (int j = mMatchingResult_operation_1.getStartID(); j < mMatchingResult_operation_1.getEndID(); j++) 
								{
									mMatchingResult_operation_1.getOpeartionPinyins().add(marr_voiceString_pinyin.get(j));
								}
								
								// 只有在前面还有未处理字符串段时，才去进行“操作”指令的分析判断，否则没有分析的必要
								if(value_endID>0)
								{
									// 开始进行关于“操作”指令的分析判断
									GSVoiceControlMethod.analyseVoiceStringOperationWithMatchingResult(mMatchingResult_operation_1);
								}

								marr_operations.add(0, mMatchingResult_operation_1);
								
								break;
							}
						}
						
						// 使用最终识别结果中的“操作”指令进行分区修正
						for (int i = 0; i< marr_operations.size(); i++) {
							// Gap i sits between segment i-1 and segment i. The loop runs in
							// spoken order, so a later gap can overwrite operations an earlier gap
							// pushed to the right.
							VoicePinyinMatchingResult mMatchingResult_operation=marr_operations.get(i);
							
							// An OTO gap tags the segment after it with style 2 and the one before
							// it with style 1. The bound check skips the first tag for the final
							// gap, which has no segment after it.
							if(mMatchingResult_operation.getCombinedStyle()!=null && mMatchingResult_operation.getCombinedStyle().equals("OTO"))
							{
								// 该部分是“操作”部分与前后两边的结果是不同对象；它如果主动给前后的结果添加CombinedStyle标签时，表示前面或者后面的分区是与它们具有相同的操作，这种情况将被忽略
								if(i<=mCalculatedResult.getVoicePinyinMatchingResults().size()-1)
								{
									VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i);
									mMatchingResult_obj.setCombinedStyle("2");
								}
								if(i>0)
								{
									// 给前面一个结果添加CombinedStyle标签，表示它与后面要有相同的操作
									VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i-1);
									mMatchingResult_obj.setCombinedStyle("1");
								}
							}
							else
							{
								// The final gap hands its operation to the last segment,
								// preferring operation_right, then operation_left, then the plain
								// operation. It then walks left while earlier segments have no
								// operation or carry style 1.
								if(i==marr_operations.size()-1)
								{
									// 如果是最后一个“操作”部分，则查找它前面是否有可以为自己所用的指令
									int value_operation=-1;
									if(mMatchingResult_operation.getOperation_right()!=-1)
									{
										value_operation=mMatchingResult_operation.getOperation_right();
									}
									else if (mMatchingResult_operation.getOperation_left()!=-1) 
									{
										value_operation=mMatchingResult_operation.getOperation_left();
									}
									else if (mMatchingResult_operation.getOperation()!=-1) 
									{
										value_operation=mMatchingResult_operation.getOperation();
									}
									
									if(value_operation!=-1)
									{
										// 有可用的操作指令，开始前置对象赋值
										VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i-1);
										mMatchingResult_obj.setOperation(value_operation);
										
										for (int j = i-2; j >=0; j--) 
										{
											VoicePinyinMatchingResult mMatchingResult_obj_1=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(j);
											
											// The walk stops at the first segment that already has
											// its own operation, unless that segment carries style
											// 1, which an OTO gap sets on the segment before it.
											if(mMatchingResult_obj_1.getOperation()!=-1 && !mMatchingResult_obj_1.getCombinedStyle().equals("1"))
												break;
											
											mMatchingResult_obj_1.setOperation(value_operation);
										}
									}
								}
								else
								{
									// 不是最后对象的处理策略，此分类就是与前面同为一类
									int value_operation_left=-1;
									int value_operation_right=-1;
									// An inner gap with a plain operation applies it both ways;
									// otherwise its left and right values are used as found, and
									// either may be -1.
									if(mMatchingResult_operation.getOperation()!=-1)
									{
										value_operation_left=mMatchingResult_operation.getOperation();
										value_operation_right=mMatchingResult_operation.getOperation();
									}
									else if (mMatchingResult_operation.getOperation_left()!=-1) {
										value_operation_left=mMatchingResult_operation.getOperation_left();
										value_operation_right=mMatchingResult_operation.getOperation_right();
									}
									else if(mMatchingResult_operation.getOperation_right()!=-1)
									{
										value_operation_left=mMatchingResult_operation.getOperation_left();
										value_operation_right=mMatchingResult_operation.getOperation_right();
									}									
									
									// Leftward filling starts at segment i-1 and stops at the
									// first segment that already has an operation, so an explicit
									// operation nearer the start is kept.
									if(value_operation_left!=-1)
									{
										// 为左侧结果赋值
										for (int j = i-1; j >=0; j--) 
										{
											VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(j);
											
											if(mMatchingResult_obj.getOperation()!=-1)
												break;
											else
												mMatchingResult_obj.setOperation(value_operation_left);
										}
									}
									
									// Rightward filling sets every segment from i to the end with
									// no stop condition; later gaps in this loop then overwrite
									// the segments after them.
									if(value_operation_right!=-1)
									{
										// 为右侧结果赋值
										for (int j = i; j <=mCalculatedResult.getVoicePinyinMatchingResults().size()-1; j++) 
										{
											VoicePinyinMatchingResult mMatchingResult_obj=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(j);
											mMatchingResult_obj.setOperation(value_operation_right);
										}
									}
								}
							}
						}
						
						// 进行分区的最后识别分析
						for (int i = 0; i < mCalculatedResult.getVoicePinyinMatchingResults().size(); i++) {
							
							// Segments are resolved in spoken order, and each call may append
							// zero, one or several items to marr_items. The next segment inherits
							// the scene and device this one left, which screeningVoiceResult sets
							// at its start even when it adds nothing.
							VoicePinyinMatchingResult item=(VoicePinyinMatchingResult)mCalculatedResult.getVoicePinyinMatchingResults().get(i);
							
							// 当前场景和当前设备的继承
							screeningVoiceResult(item, mVoiceCommand, currentScene, currentDevice);
							
							// 为currentScene和currentDevice赋值
							currentScene=item.getcurrentScene();
							currentDevice=item.getcurrentDevice();
						}
						
						// 对所有单项目的结果进行检测；从最后一项向前进行搜索，已被忽略的项跳过；在前面的结果中进行搜索，如果出现相同的对象，则忽略掉前面的项
						for (int i = mVoiceCommand.getMarr_items().size()-1; i >=0; i--) 
						{
							// Later items win: for each non-ignored single item, counting from the
							// end, every earlier item pointing to the same scene, device, command,
							// preset, unit or camera command is marked ignored. For 抓图 the current
							// scenes must also match, so captures in two scenes both survive.
							VoicePinyinMatchingResult mMatchingResult=mVoiceCommand.getMarr_items().get(i);
							if(mMatchingResult.isIgnored())
								continue;
							
							if(!mMatchingResult.isSingleItem())
								continue;
							
							for (int j = 0; j < i; j++) {
								VoicePinyinMatchingResult mMatchingResult_check=mVoiceCommand.getMarr_items().get(j);
								
								if((mMatchingResult.getmScene()!=null && mMatchingResult_check.getmScene()!=null && mMatchingResult_check.getmScene().getId()==mMatchingResult.getmScene().getId())
										|| (mMatchingResult.getmDevice()!=null && mMatchingResult_check.getmDevice()!=null && mMatchingResult_check.getmDevice().getId()==mMatchingResult.getmDevice().getId())
										|| (mMatchingResult.getmCommand()!=null && mMatchingResult_check.getmCommand()!=null && mMatchingResult_check.getmCommand().getId()==mMatchingResult.getmCommand().getId())
										|| (mMatchingResult.getmPresetPoint()!=null && mMatchingResult_check.getmPresetPoint()!=null && mMatchingResult_check.getmPresetPoint().getId()==mMatchingResult.getmPresetPoint().getId())
										|| (mMatchingResult.getmUnit()!=null && mMatchingResult_check.getmUnit()!=null && mMatchingResult_check.getmUnit().getId()==mMatchingResult.getmUnit().getId())
										|| (mMatchingResult.getmCameraCommand()!=null && mMatchingResult_check.getmCameraCommand()!=null && mMatchingResult_check.getmCameraCommand().getId()==mMatchingResult.getmCameraCommand().getId())
										|| (mMatchingResult.getmSystemCommand()!=null && mMatchingResult.getmSystemCommand().getName().equals("抓图") && mMatchingResult_check.getmSystemCommand()!=null
											&& mMatchingResult_check.getmSystemCommand().getId()==mMatchingResult.getmSystemCommand().getId() && mMatchingResult_check.getcurrentScene().getId()==mMatchingResult.getcurrentScene().getId())
										|| (mMatchingResult.getmSystemCommand()!=null && !mMatchingResult.getmSystemCommand().getName().equals("抓图") && mMatchingResult_check.getmSystemCommand()!=null
											&& mMatchingResult_check.getmSystemCommand().getId()==mMatchingResult.getmSystemCommand().getId()))
								{
									mMatchingResult_check.setIgnored(true);
								}
							}
						}
						
						// The command's scene and device become the context left after the last
						// segment.
						mVoiceCommand.mScene=currentScene;
						mVoiceCommand.mDevice=currentDevice;
						
						// 对预设点语音指令中的talkword做特别推测与处理，即处理预设点指令中的talkword类型对象
						// 推测深度为一层
						Device c_device_presetpoint=null;
						// Preset inference runs only when no item names a preset point. Otherwise
						// the last item with a device, or with a unit whose device is taken,
						// decides which device name drives the search.
						for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
							VoicePinyinMatchingResult mMatchingResult_check=mVoiceCommand.getMarr_items().get(i);
							if(mMatchingResult_check.getmPresetPoint()!=null)
							{
								// 如果是直接预设点对象，则不会出现可以忽略的talkword
								c_device_presetpoint=null;
								break;
							}
							else
							{
								if(mMatchingResult_check.getmDevice()!=null)
									c_device_presetpoint=mMatchingResult_check.getmDevice();
								if(mMatchingResult_check.getmUnit()!=null)
									c_device_presetpoint=mMatchingResult_check.getmUnit().getDevice();
							}
						}
						
						// 如果以上识别结果中出现有“设备，单元”对象时，表示有可能会出现预设点语音指令中talkword对象的推测策略
						if(c_device_presetpoint!=null)
						{
							String str_talkword_type="";
							// 寻找设备名称中的talkword类型
							List<String> arr_talkword_types=getTalkwordTypes();
							// Every talkword type contained in the device name is considered and
							// the longest wins; scanning from the end with >= means equal lengths
							// go to the type earlier in getTalkwordTypes. Example: a device named
							// 客厅窗帘 contains 窗 and 窗帘, so 窗帘 is chosen.
							for (int i = arr_talkword_types.size()-1; i >=0; i--) {
								if(c_device_presetpoint.getName().contains(arr_talkword_types.get(i)))
								{
									// 找到相应的设备类型“talkword”
									String str_type_check=arr_talkword_types.get(i);
									
									if(str_type_check.length()>=str_talkword_type.length())
									{
										// 如果这次的TYPE比上一次的长，则直接将结果判断成这一次的长的，因为一般情况长的结果都是最准确的
										str_talkword_type=str_type_check;
									}
								}
							}
							
							Controller controller=SqlManager.getcontroller();
							if(str_talkword_type!=null && !str_talkword_type.equals(""))
							{
								// 根据类型名称在预设点中进行查找，查看是否存在当前的预设点对象
								List<PresetPoint> marr_search_presetPoints=new ArrayList<PresetPoint>();
								// Preset points are gathered from every scene of the current
								// controller, one query per scene.
								List<Scene> marr_scenes= DataSupport.where("controller_id = ?" ,String.valueOf(controller.getId())).find(Scene.class);
								for (int i = 0; i < marr_scenes.size(); i++) {
									List<PresetPoint> presetPoints= DataSupport.where("scene_id = ?" ,String.valueOf(marr_scenes.get(i).getId())).find(PresetPoint.class);
									marr_search_presetPoints.addAll(presetPoints);
									presetPoints.clear();
								}
								
								// 剔除名称中不包含该类型名称的预设点
								for (int i = marr_search_presetPoints.size()-1; i>=0; i--) 
								{
									// Only presets whose names contain the chosen type stay.
									if(!marr_search_presetPoints.get(i).getName().contains(str_talkword_type))
									{
										marr_search_presetPoints.remove(i);
									}
								}
								
								// 窗 is contained in 窗帘, so for the type 窗 presets named with 窗帘
								// are removed.
								if(str_talkword_type.equals("窗"))
								{
									for (int i = marr_search_presetPoints.size()-1; i>=0; i--) 
									{
										if(marr_search_presetPoints.get(i).getName().contains("窗帘"))
										{
											marr_search_presetPoints.remove(i);
										}
									}
								}
								
								// Except when the type is 灯, presets whose names contain 灯 are
								// dropped.
								if(!str_talkword_type.equals("灯"))
								{
									// 当不是找灯的时候排出有灯的预设点
									for (int i = marr_search_presetPoints.size()-1; i>=0; i--) 
									{
										if(marr_search_presetPoints.get(i).getName().contains("灯"))
										{
											marr_search_presetPoints.remove(i);
										}
									}
								}
								
								// 如果当前场景和查找结果都大于0，则进行结果筛选推测
								if(currentScene!=null && marr_search_presetPoints.size()>0)
								{
									// Matches in the current scene replace the full list when
									// there are any; if none are in the current scene, the full
									// list stays.
									List<PresetPoint> marr_presetPoint_check=new ArrayList<PresetPoint>();
									for (PresetPoint c_presetPoint : marr_search_presetPoints) {
										if(c_presetPoint.getScene().getId()==currentScene.getId())
										{
											marr_presetPoint_check.add(c_presetPoint);
										}
									}
									
									if(marr_presetPoint_check.size()>0)
									{
										marr_search_presetPoints.clear();
										marr_search_presetPoints.addAll(marr_presetPoint_check);
									}
								}
								
								// 剔除不相关的预设点，并得到相应的对象来操作
								if(marr_search_presetPoints.size()>1)
								{
									// Several candidates are ranked against the device name by
									// TalkWord_analysePresetPointWithTarget; a tie can still leave
									// several, and then nothing is added.
									List<PresetPoint> marr_analyse_result=TalkWord_analysePresetPointWithTarget(c_device_presetpoint.getName(), marr_search_presetPoints);
									marr_search_presetPoints.clear();
									marr_search_presetPoints.addAll(marr_analyse_result);
								}
								
								// 如果找到了相关的预设点，则将其添加为最后一项
								if(marr_search_presetPoints.size()==1)
								{
									// Exactly one preset becomes a synthetic single item at span 0
									// to 0, with operation 1 and an empty command string. It is
									// appended after all resolved items and carries the final
									// scene and device.
									VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
									mMatchingResult_new.setCommandString("");
									mMatchingResult_new.setStartID(0);
									mMatchingResult_new.setEndID(0);
									mMatchingResult_new.setSingleItem(true);
									mMatchingResult_new.setmPresetPoint(marr_search_presetPoints.get(0));
									mMatchingResult_new.setOperation(1);
									mVoiceCommand.getMarr_items().add(mMatchingResult_new);
									
									mMatchingResult_new.setcurrentDevice(currentDevice);
									mMatchingResult_new.setcurrentScene(currentScene);
								}
		
								// The method returns here whether or not a preset was found.
								return mVoiceCommand;
							}
							else
							{
								// 如果该类型不能找到类型名称，以整个设备名称来进行关联预设点的查找
								if(c_device_presetpoint.getName()!=null && !c_device_presetpoint.getName().equals(""))
								{
									// When the name holds no known type, the whole device name is
									// used: presets whose names contain it stay, and exactly one
									// match is appended as in the typed case, with no scene
									// narrowing or ranking.
									List<PresetPoint> marr_search_presetPoints=new ArrayList<PresetPoint>();
									List<Scene> marr_scenes= DataSupport.where("controller_id = ?" ,String.valueOf(controller.getId())).find(Scene.class);
									for (int i = 0; i < marr_scenes.size(); i++) {
										List<PresetPoint> presetPoints= DataSupport.where("scene_id = ?" ,String.valueOf(marr_scenes.get(i).getId())).find(PresetPoint.class);
										marr_search_presetPoints.addAll(presetPoints);
										presetPoints.clear();
									}
									
									for (int i = marr_search_presetPoints.size()-1; i>=0; i--) 
									{
										if(!marr_search_presetPoints.get(i).getName().contains(c_device_presetpoint.getName()))
										{
											marr_search_presetPoints.remove(i);
										}
									}
									
									// 如果找到了相关的预设点，则将其添加为最后一项
									if(marr_search_presetPoints.size()==1)
									{
										VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
										mMatchingResult_new.setCommandString("");
										mMatchingResult_new.setStartID(0);
										mMatchingResult_new.setEndID(0);
										mMatchingResult_new.setSingleItem(true);
										mMatchingResult_new.setmPresetPoint(marr_search_presetPoints.get(0));
										mMatchingResult_new.setOperation(1);
										mVoiceCommand.getMarr_items().add(mMatchingResult_new);
										
										mMatchingResult_new.setcurrentDevice(currentDevice);
										mMatchingResult_new.setcurrentScene(currentScene);
									}
									
									return mVoiceCommand;
								}
								else
								{
									return mVoiceCommand;
								}
							}
						}
						else return mVoiceCommand;
					}
				}
				else
					return null;
			}
		}
	}
	
	/**
	* @Title: screeningVoiceResult
	* @Description: 语音结果筛选
	* @param item 相应的VoicePinyinMatching结果
	* @param mVoiceCommand 要添加结果的语音命令
	* @param currentScene 需要继承的当前场景
	* @param currentDevice 需要继承的当前设备
	*/
	public static void screeningVoiceResult(VoicePinyinMatchingResult item,VoiceCommand mVoiceCommand,Scene currentScene,Device currentDevice)
	{
		// 首先进行结果分类
		Controller controller=SqlManager.getcontroller();
		// The item starts from the inherited scene and device with fresh empty candidate lists.
		// Branches that move the context write it back to the item, where parsingTheVoiceString
		// reads it for the next segment.
		item.setcurrentScene(currentScene);
		item.setcurrentDevice(currentDevice);
		item.setMarr_secenes(new ArrayList<Scene>());
		item.setMarr_devices(new ArrayList<Device>());
		item.setMarr_presetPoints(new ArrayList<PresetPoint>());
		item.setMarr_units(new ArrayList<Unit>());
		item.setMarr_commands(new ArrayList<Command>());
		item.setMarr_cameraCommands(new ArrayList<CameraCommand>());
		item.setMarr_systemCommands(new ArrayList<SystemCommand>());
		
		// With several candidate pinyins, talkword rows are removed from the item's own list
		// first. If only talkwords were present the list ends up empty, and the multi-candidate
		// branch below adds nothing.
		if(item.getVoicePinyins().size()>1)
		{
			/* 
			* 如果拼音表大于1，则先剔除talkword结果，这是由于在语音过程中可能会出现拼音完全相同的名称，这种情况则直接忽略talkword结果
			* */
			for (int i = item.getVoicePinyins().size()-1; i >=0; i--) {
				VoicePinyin c_pinyin=item.getVoicePinyins().get(i);
				if(c_pinyin.getTalkWord()!=null)
				{
					item.getVoicePinyins().remove(i);
				}
			}
		}
		
		// A single candidate is resolved by its first non-null link, checked in the order scene,
		// device, unit, preset point, command, camera command, system command, talkword.
		if(item.getVoicePinyins().size()==1)
		{
			item.setSingleItem(true);
			
			VoicePinyin mPinyin=item.getVoicePinyins().get(0);
			if(mPinyin.getScene()!=null)
			{
				item.setmScene(mPinyin.getScene());
				mVoiceCommand.getMarr_items().add(item);
				
				// Naming a scene moves the context to it and clears the current device when the
				// scene has no relation to that device.
				currentScene=mPinyin.getScene();
				if(currentDevice!=null)
				{
					List<RelatedDevice> arr_check=new ArrayList<RelatedDevice>();
					for (int j = 0; j < currentScene.getRelations().size(); j++) {
						if(currentScene.getRelations().get(j).getDevice().getId()==currentDevice.getId())
						{
							arr_check.add(currentScene.getRelations().get(j));
						}
					}
					if(arr_check.size()==0)
					{
						currentDevice=null;
					}
				}
				
				
				item.setcurrentScene(currentScene);
				item.setcurrentDevice(currentDevice);
			}
			else if(mPinyin.getDevice()!=null)
			{
				item.setmDevice(mPinyin.getDevice());
				mVoiceCommand.getMarr_items().add(item);
				
				// Naming a device clears the current scene when that scene has no relation to the
				// device.
				currentDevice=mPinyin.getDevice();
				if(currentScene!=null)
				{
					List<RelatedDevice> arr_check=new ArrayList<RelatedDevice>();
					for (int j = 0; j < currentScene.getRelations().size(); j++) {
						if(currentScene.getRelations().get(j).getDevice().getId()==currentDevice.getId())
						{
							arr_check.add(currentScene.getRelations().get(j));
						}
					}
					if(arr_check.size()==0)
					{
						currentScene=null;
					}
				}
				
				item.setcurrentScene(currentScene);
				item.setcurrentDevice(currentDevice);
				
				// The device item was just appended at the last index, so
				// getOperationUnitInDeviceWithResult may swap it for an item holding the device's
				// on, off or stop unit.
				getOperationUnitInDeviceWithResult(item, mVoiceCommand, mVoiceCommand.getMarr_items().size()-1);
			}
			else if(mPinyin.getUnit()!=null)
			{
				item.setmUnit(mPinyin.getUnit());
				// A unit of type 3 with no operation gets operation 1.
				if(item.getmUnit().getType()==3 && item.getOperation()==-1)
				{
					item.setOperation(1);
				}
				mVoiceCommand.getMarr_items().add(item);
			}
			else if(mPinyin.getPreset()!=null)
			{
				item.setmPresetPoint(mPinyin.getPreset());
				mVoiceCommand.getMarr_items().add(item);
			}
			else if(mPinyin.getCommand()!=null)
			{
				// A command with no linked preset points or related units is added as itself.
				// Otherwise the command item is not added; instead one single item per preset
				// point, with operation 1, and one per related unit, with that unit's stored
				// operation, is appended, all sharing the segment's span and text.
				if(mPinyin.getCommand().getPp_cmds().size()+mPinyin.getCommand().getRelatedunits().size()==0)
				{
					item.setmCommand(mPinyin.getCommand());
					mVoiceCommand.getMarr_items().add(item);
				}
				else
				{
					for (PresetPoint_Command item_point : mPinyin.getCommand().getPp_cmds()) {
						VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
						mMatchingResult_new.setCommandString(item.getCommandString());
						mMatchingResult_new.setStartID(item.getStartID());
						mMatchingResult_new.setEndID(item.getEndID());
						mMatchingResult_new.setSingleItem(true);
						mMatchingResult_new.setmPresetPoint(item_point.getPresetPoint());
						mMatchingResult_new.setOperation(1);
						
						mVoiceCommand.getMarr_items().add(mMatchingResult_new);
						
						mMatchingResult_new.setcurrentScene(currentScene);
						mMatchingResult_new.setcurrentDevice(currentDevice);
					}
					
					for (RelatedUnit item_relatedUnit : mPinyin.getCommand().getRelatedunits()) {
						VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
						mMatchingResult_new.setCommandString(item.getCommandString());
						mMatchingResult_new.setStartID(item.getStartID());
						mMatchingResult_new.setEndID(item.getEndID());
						mMatchingResult_new.setSingleItem(true);
						mMatchingResult_new.setmUnit(item_relatedUnit.getUnit());
						mMatchingResult_new.setOperation(item_relatedUnit.getOperation());
						
						mVoiceCommand.getMarr_items().add(mMatchingResult_new);
						
						mMatchingResult_new.setcurrentScene(currentScene);
						mMatchingResult_new.setcurrentDevice(currentDevice);
					}
				}
			}
			else if (mPinyin.getCameraCommand()!=null) {
				// A camera command counts only when it belongs to the current scene; with no
				// current scene it is dropped.
				if(currentScene!=null && mPinyin.getCameraCommand().getScene().getId()==currentScene.getId())
				{
					VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
					mMatchingResult_new.setCommandString(item.getCommandString());
					mMatchingResult_new.setStartID(item.getStartID());
					mMatchingResult_new.setEndID(item.getEndID());
					mMatchingResult_new.setSingleItem(true);
					mMatchingResult_new.setmCameraCommand(mPinyin.getCameraCommand());
					mMatchingResult_new.setOperation(1);
					
					mVoiceCommand.getMarr_items().add(mMatchingResult_new);
					
					mMatchingResult_new.setcurrentScene(currentScene);
					mMatchingResult_new.setcurrentDevice(currentDevice);
				}
			}
			else if (mPinyin.getSystemCommand()!=null) {
				// 抓图系统命令拥有特有的约束条件，即要进行拼音搜索则必须是视频场景才能进行
				if((mPinyin.getSystemCommand().getName().equals("抓图") && currentScene!=null && currentScene.getType()==7) || !mPinyin.getSystemCommand().getName().equals("抓图"))
				{
					// A 抓图 system command is accepted only when the current scene has type 7;
					// other system commands are accepted unconditionally. Each is added as a new
					// single item with operation 1.
					VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
					mMatchingResult_new.setCommandString(item.getCommandString());
					mMatchingResult_new.setStartID(item.getStartID());
					mMatchingResult_new.setEndID(item.getEndID());
					mMatchingResult_new.setSingleItem(true);
					mMatchingResult_new.setmSystemCommand(mPinyin.getSystemCommand());
					mMatchingResult_new.setOperation(1);
					
					mVoiceCommand.getMarr_items().add(mMatchingResult_new);
					
					mMatchingResult_new.setcurrentScene(currentScene);
					mMatchingResult_new.setcurrentDevice(currentDevice);
				}
			}
			else if(mPinyin.getTalkWord()!=null)
			{
				// 取出所有可以显示的设备
				List<Device> marr_search_device=DataSupport.where("controller_id = ? AND type != ? AND type != ?" ,String.valueOf(controller.getId()),"6","8003")
						.find(Device.class);
				
				// Talkword resolution starts from the controller's devices except types 6 and
				// 8003. 所有灯 expands to every device whose name contains 灯; devices with a null
				// name pass the filter.
				if("所有灯".equals(mPinyin.getTalkWord().getName()))
				{
					for (int j = marr_search_device.size()-1; j >=0; j--) {
						if(marr_search_device.get(j).getName()!=null && !marr_search_device.get(j).getName().contains("灯"))
						{
							marr_search_device.remove(j);
						}
					}
					
					for (int j=0; j< marr_search_device.size(); j++) 
					{
						Device c_device=marr_search_device.get(j);
						
						// Each device in turn becomes the current device and may clear the current
						// scene. Once cleared, the scene stays null for the remaining devices, and
						// each new item records the context at its own point.
						currentDevice=c_device;
						if(currentScene!=null)
						{
							List<RelatedDevice> arr_check=new ArrayList<RelatedDevice>();
							for (int k = 0; k < currentScene.getRelations().size(); k++) {
								if(currentScene.getRelations().get(k).getDevice().getId()==currentDevice.getId())
								{
									arr_check.add(currentScene.getRelations().get(k));
								}
							}
							if(arr_check.size()==0)
							{
								currentScene=null;
							}
						}
						
						VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
						mMatchingResult_new.setCommandString(item.getCommandString());
						mMatchingResult_new.setStartID(item.getStartID());
						mMatchingResult_new.setEndID(item.getEndID());
						mMatchingResult_new.setSingleItem(true);
						mMatchingResult_new.setmDevice(c_device);
						mMatchingResult_new.setOperation(item.getOperation());
						
						mVoiceCommand.getMarr_items().add(mMatchingResult_new);
						
						mMatchingResult_new.setcurrentScene(currentScene);
						mMatchingResult_new.setcurrentDevice(currentDevice);
						
						// Each expanded device item sits at the last index when
						// getOperationUnitInDeviceWithResult runs, so it can be replaced by its
						// on, off or stop unit.
						getOperationUnitInDeviceWithResult(mMatchingResult_new, mVoiceCommand, mVoiceCommand.getMarr_items().size()-1);
					}
				}
				else
				{
					// Other talkwords keep devices whose name contains the talkword text; null
					// names again pass.
					for (int j = marr_search_device.size()-1; j >=0; j--) {
						if(marr_search_device.get(j).getName()!=null && !marr_search_device.get(j).getName().contains(mPinyin.getTalkWord().getName()))
						{
							marr_search_device.remove(j);
						}
					}
					
					for (int j = marr_search_device.size()-1; j >=0; j--) {
						Device c_device=marr_search_device.get(j);
						// Unless the talkword is 灯 itself, devices named with 灯 are dropped; for
						// 窗, devices named with 窗帘 are dropped as well.
						if(!mPinyin.getTalkWord().getName().equals("灯") && c_device.getName()!=null && c_device.getName().contains("灯"))
						{
							marr_search_device.remove(j);
						}
						else if(mPinyin.getTalkWord().getName().equals("窗") && c_device.getName()!=null && c_device.getName().contains("窗帘"))
						{
							marr_search_device.remove(j);
						}
					}
					
					// With several devices and a current scene, those related to the scene replace
					// the list, unless none are related.
					if(currentScene!=null && marr_search_device.size()>1)
					{
						List<Device> marr_device_analyse=new ArrayList<Device>();
						for (Device item_analyse : marr_search_device) {
							List<RelatedDevice> arr_check=new ArrayList<RelatedDevice>();
							for (int j = 0; j < currentScene.getRelations().size(); j++) {
								if(currentScene.getRelations().get(j).getDevice().getId()==item_analyse.getId())
								{
									arr_check.add(currentScene.getRelations().get(j));
								}
							}
							if(arr_check.size()>0)
							{
								marr_device_analyse.add(item_analyse);
							}
						}
						
						if(marr_device_analyse.size()!=0)
						{
							marr_search_device.clear();
							marr_search_device.addAll(marr_device_analyse);
						}
					}
					
					//利用动词限制设备查找
					if(marr_search_device.size()>1)
					{
						// When several devices remain, the syllables before and after the segment
						// rank them in TalkWord_analyseDeviceWithAbove, which can still leave
						// several on a tie.
						List<Device> marr_analyse_result=TalkWord_analyseDeviceWithAbove(item.getMarr_above(), item.getMarr_later(), marr_search_device);
						marr_search_device.clear();
						marr_search_device.addAll(marr_analyse_result);
					}
					
					Device c_device=null;
					if(marr_search_device.size()==1)
					{
						c_device=marr_search_device.get(0);
					}

					// One device resolves like a named device. Several are kept on the item as
					// candidates with singleItem false. None leaves the segment out of the
					// command.
					if(c_device!=null)
					{
						item.setmDevice(c_device);
						mVoiceCommand.getMarr_items().add(item);
						
						currentDevice=c_device;
						if(currentScene!=null)
						{
							List<RelatedDevice> arr_check=new ArrayList<RelatedDevice>();
							for (int j = 0; j < currentScene.getRelations().size(); j++) {
								if(currentScene.getRelations().get(j).getDevice().getId()==currentDevice.getId())
								{
									arr_check.add(currentScene.getRelations().get(j));
								}
							}
							if(arr_check.size()==0)
							{
								currentScene=null;
							}
						}
						
						item.setcurrentScene(currentScene);
						item.setcurrentDevice(currentDevice);
						
						// 进行设备内操作单元的继承补充
						getOperationUnitInDeviceWithResult(item, mVoiceCommand, mVoiceCommand.getMarr_items().size()-1);
					}
					else
					{
						if(marr_search_device.size()>0)
						{
							item.setSingleItem(false);
							item.setMarr_devices(marr_search_device);
							mVoiceCommand.getMarr_items().add(item);
						}
					}
				}
			}
		}
		else
		{
			// Multi-candidate path: the item's marr_* lists collect every candidate by type, while
			// these local check lists keep only those that fit the current scene or device.
			List<Device> marr_device_check=new ArrayList<Device>();
			List<Unit> marr_controlUnit_check_scene=new ArrayList<Unit>();
			List<Unit> marr_controlUnit_check_device=new ArrayList<Unit>();
			List<PresetPoint> marr_presetPoint_check=new ArrayList<PresetPoint>();
			List<CameraCommand> marr_cameraCommand_check=new ArrayList<CameraCommand>();
			List<SystemCommand> marr_systemCommand_check=new ArrayList<SystemCommand>();
			
			// 拼音分析结果有多项，进行相应的筛选处理
			int value_rs485_perception=0;
			
			/*
			 * 按类型筛选出Scene、Command、Device、Unit、PresetPoint、CameraCommand、SystemCommand
			 * */
			for(VoicePinyin item_pinyin:item.getVoicePinyins())
			{
				// Each pinyin is classified by its first non-null link in the order scene,
				// command, device, unit, preset point, camera command, system command, which
				// differs from the single-candidate order.
				if(item_pinyin.getScene()!=null)
				{
					// 场景对象结果
					item.getMarr_scenes().add(item_pinyin.getScene());
				}
				else if (item_pinyin.getCommand()!=null) {
					item.getMarr_commands().add(item_pinyin.getCommand());
				}
				else if(item_pinyin.getDevice()!=null)
				{
					// DEVICE对象结果
					item.getMarr_devices().add(item_pinyin.getDevice());
					
					// A device fits the context when the current scene has a relation to it.
					if(currentScene!=null)
					{
						List<Device> arr_check=new ArrayList<Device>();
						for (int i = 0; i < currentScene.getRelations().size(); i++) {
							if(currentScene.getRelations().get(i).getDevice().getId()==item_pinyin.getDevice().getId())
							{
								arr_check.add(currentScene.getRelations().get(i).getDevice());
							}
						}
						if(arr_check.size()>0)
						{
							marr_device_check.add(item_pinyin.getDevice());
						}
					}
				}
				else if(item_pinyin.getUnit()!=null)
				{
					// Units of type 4, 5 or 13 are counted; when every candidate is such a unit,
					// the segment is expanded unit by unit further down.
					if(item_pinyin.getUnit().getType()==4 || item_pinyin.getUnit().getType()==13 || item_pinyin.getUnit().getType()==5)
					{
						value_rs485_perception++;
					}
					item.getMarr_units().add(item_pinyin.getUnit());
					
					/* 
					 * 对当前设备和当前场景分别与查找到的单元结果进行交叉筛选；
					 * 如果当前设备内有查找到的单元结果，则忽略当前场景内的筛选结果
					 * */
					if(currentDevice!=null)
					{
						// A unit fits the device context when it belongs to the current device,
						// and fits the scene context when its device relates to the current scene;
						// one unit can land in both lists.
						List<Unit> arr_check=new ArrayList<Unit>();
						for (int i = 0; i < currentDevice.getUnits().size(); i++) {
							if(currentDevice.getUnits().get(i).getId()==item_pinyin.getUnit().getId())
							{
								arr_check.add(currentDevice.getUnits().get(i));
							}
						}
						if(arr_check.size()>0)
						{
							marr_controlUnit_check_device.add(item_pinyin.getUnit());
						}
					}
					
					if(currentScene!=null)
					{
						List<Device> arr_check=new ArrayList<Device>();
						for (int i = 0; i < currentScene.getRelations().size(); i++) {
							if(currentScene.getRelations().get(i).getDevice().getId()==item_pinyin.getUnit().getDevice().getId())
							{
								arr_check.add(currentScene.getRelations().get(i).getDevice());
							}
						}
						if(arr_check.size()>0)
						{
							marr_controlUnit_check_scene.add(item_pinyin.getUnit());
						}
					}
				}
				else if(item_pinyin.getPreset()!=null)
				{
					item.getMarr_presetPoints().add(item_pinyin.getPreset());
					if(currentScene!=null && item_pinyin.getPreset().getScene().getId()==currentScene.getId())
					{
						marr_presetPoint_check.add(item_pinyin.getPreset());
					}
				}
				else if(item_pinyin.getCameraCommand()!=null)
				{
					// Camera commands outside the current scene are not recorded at all, so
					// marr_cameraCommands and marr_cameraCommand_check hold the same entries.
					if(currentScene!=null && item_pinyin.getCameraCommand().getScene().getId()==currentScene.getId())
					{
						item.getMarr_cameraCommands().add(item_pinyin.getCameraCommand());
						marr_cameraCommand_check.add(item_pinyin.getCameraCommand());
					}
				}
				else if(item_pinyin.getSystemCommand()!=null)
				{
					if((item_pinyin.getSystemCommand().getName().equals("抓图") && currentScene!=null && currentScene.getType()==7) || !item_pinyin.getSystemCommand().getName().equals("抓图"))
					{
						item.getMarr_systemCommands().add(item_pinyin.getSystemCommand());
						marr_systemCommand_check.add(item_pinyin.getSystemCommand());
					}
				}
			}
			
			// A unit inside the current device outranks units found only through the scene, so the
			// scene list is cleared.
			if(marr_controlUnit_check_device.size()>0)
			{
				// 在设备内包含查找结果
				marr_controlUnit_check_scene.clear();
			}
			
			// First rule: no scene or command candidates and exactly one candidate fitting the
			// context; the if-chain then picks whichever list holds it. Example: two devices share
			// a name but only one relates to the current scene, so that one is chosen.
			if(item.getMarr_scenes().size()==0 && item.marr_commands.size()==0 && marr_device_check.size()+marr_presetPoint_check.size()+marr_controlUnit_check_scene.size()+marr_controlUnit_check_device.size()+marr_cameraCommand_check.size()+marr_systemCommand_check.size()==1)
			{
				item.singleItem=true;
				
				if(marr_device_check.size()==1)
				{
					item.setmDevice(marr_device_check.get(0));
					mVoiceCommand.getMarr_items().add(item);
					
					// The current scene is left as it is here, since the device was chosen for
					// being related to it.
					currentDevice=item.getmDevice();
					item.setcurrentDevice(currentDevice);
					item.setcurrentScene(currentScene);
					
					// 进行设备内操作单元的继承补充
					getOperationUnitInDeviceWithResult(item, mVoiceCommand, mVoiceCommand.getMarr_items().size()-1);
				}
				else if(marr_presetPoint_check.size()==1)
				{
					item.setmPresetPoint(marr_presetPoint_check.get(0));
					mVoiceCommand.getMarr_items().add(item);
				}
				else if(marr_controlUnit_check_scene.size()==1)
				{
					item.setmUnit(marr_controlUnit_check_scene.get(0));
					if(item.getmUnit().getType()==3 && item.getOperation()==-1)
					{
						item.setOperation(1);
					}
					mVoiceCommand.getMarr_items().add(item);
				}
				else if(marr_controlUnit_check_device.size()==1)
				{
					item.setmUnit(marr_controlUnit_check_device.get(0));
					if(item.getmUnit().getType()==3 && item.getOperation()==-1)
					{
						item.setOperation(1);
					}
					mVoiceCommand.getMarr_items().add(item);
				}
				else if(marr_systemCommand_check.size()==1)
				{
					item.setmSystemCommand(marr_systemCommand_check.get(0));
					mVoiceCommand.getMarr_items().add(item);
				}
				else if(marr_cameraCommand_check.size()==1)
				{
					item.setmCameraCommand(marr_cameraCommand_check.get(0));
					mVoiceCommand.getMarr_items().add(item);
				}							
			}
			else if(item.getMarr_cameraCommands().size()==0 && item.getMarr_scenes().size()+item.getMarr_devices().size()+item.getMarr_presetPoints().size()+item.getMarr_units().size()+item.getMarr_commands().size()+item.getMarr_systemCommands().size()==1)
			{
				// Second rule: no camera command and exactly one candidate of any type, whether or
				// not it fits the context. A command is expanded the same way as in the
				// single-candidate branch.
				if(item.getMarr_commands().size()==1)
				{
					Command mCommand=item.getMarr_commands().get(0);
					if(mCommand.getPp_cmds().size()+mCommand.getRelatedunits().size()==0)
					{
						item.singleItem=true;
						item.setmCommand(mCommand);
						mVoiceCommand.getMarr_items().add(item);
					}
					else
					{
						for (PresetPoint_Command item_point : mCommand.getPp_cmds()) {
							VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
							mMatchingResult_new.setCommandString(item.getCommandString());
							mMatchingResult_new.setStartID(item.getStartID());
							mMatchingResult_new.setEndID(item.getEndID());
							mMatchingResult_new.setSingleItem(true);
							mMatchingResult_new.setmPresetPoint(item_point.getPresetPoint());
							mMatchingResult_new.setOperation(1);
							
							mVoiceCommand.getMarr_items().add(mMatchingResult_new);
							
							mMatchingResult_new.setcurrentDevice(currentDevice);
							mMatchingResult_new.setcurrentScene(currentScene);
						}
						
						for (RelatedUnit item_relatedUnit : mCommand.getRelatedunits()) {
							VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
							mMatchingResult_new.setCommandString(item.getCommandString());
							mMatchingResult_new.setStartID(item.getStartID());
							mMatchingResult_new.setEndID(item.getEndID());
							mMatchingResult_new.setSingleItem(true);
							mMatchingResult_new.setmUnit(item_relatedUnit.getUnit());
							mMatchingResult_new.setOperation(item_relatedUnit.getOperation());
							
							mVoiceCommand.getMarr_items().add(mMatchingResult_new);
							mMatchingResult_new.setcurrentDevice(currentDevice);
							mMatchingResult_new.setcurrentScene(currentScene);
						}
					}
				}
				else
				{
					item.setSingleItem(true);
					if(item.getMarr_scenes().size()==1)
					{
						item.setmScene(item.getMarr_scenes().get(0));
						mVoiceCommand.getMarr_items().add(item);
						
						// Choosing a scene here moves the context, but the current device is not
						// checked against the new scene as it is in the single-candidate branch.
						currentScene=item.getmScene();
						item.setcurrentScene(currentScene);
						item.setcurrentDevice(currentDevice);
					}
					else if(item.getMarr_devices().size()==1)
					{
						item.setmDevice(item.getMarr_devices().get(0));
						mVoiceCommand.getMarr_items().add(item);
						
						currentDevice=item.getmDevice();
						item.setcurrentScene(currentScene);
						item.setcurrentDevice(currentDevice);
						
						// 进行设备内操作单元的继承补充
						getOperationUnitInDeviceWithResult(item, mVoiceCommand, mVoiceCommand.getMarr_items().size()-1);
					}
					else if(item.getMarr_units().size()==1)
					{
						item.setmUnit(item.getMarr_units().get(0));
						if(item.getmUnit().getType()==3 && item.getOperation()==-1)
						{
							item.setOperation(1);
						}
						mVoiceCommand.getMarr_items().add(item);
					}
					else if(item.getMarr_presetPoints().size()==1)
					{
						item.setmPresetPoint(item.getMarr_presetPoints().get(0));
						mVoiceCommand.getMarr_items().add(item);
					}			
					else if(item.getMarr_systemCommands().size()==1)
					{
						item.setmSystemCommand(item.getMarr_systemCommands().get(0));
						mVoiceCommand.getMarr_items().add(item);
					}
				}
			}
			else if(item.getMarr_scenes().size()+item.getMarr_devices().size()+item.getMarr_presetPoints().size()+item.getMarr_units().size()+item.getMarr_commands().size()+item.marr_cameraCommands.size()+item.getMarr_systemCommands().size()!=0)
			{
				// Third rule: any candidates at all. If every pinyin is a counted unit type, each
				// unit becomes its own single item with operation 1; otherwise the segment is kept
				// with all candidates and singleItem false.
				if(item.getVoicePinyins().size()==value_rs485_perception)
				{
					// 全是RS485结果，需要额外判断
					
					List<VoicePinyin> marr_rs485=item.getVoicePinyins();
					// Sorting by unit name, then device name, happens in place on the item's own
					// pinyin list.
					Collections.sort(marr_rs485, new MyComparator());
					
					for (VoicePinyin item_pinyin : marr_rs485) {
						if(item_pinyin.getUnit()!=null)
						{
							VoicePinyinMatchingResult mMatchingResult_new=new VoicePinyinMatchingResult();
							mMatchingResult_new.setCommandString(item.getCommandString());
							mMatchingResult_new.setStartID(item.getStartID());
							mMatchingResult_new.setEndID(item.getEndID());
							mMatchingResult_new.setSingleItem(true);
							mMatchingResult_new.setmUnit(item_pinyin.getUnit());
							mMatchingResult_new.setOperation(1);
							
							mVoiceCommand.getMarr_items().add(mMatchingResult_new);
							
							mMatchingResult_new.setcurrentDevice(currentDevice);
							mMatchingResult_new.setcurrentScene(currentScene);
						}
					}
				}
				else
				{
					item.setSingleItem(false);
					mVoiceCommand.getMarr_items().add(item);
				}
			}						
		}
	}
	
	/**
	* @Title: TalkWord_analysePresetPointWithTarget
	* @Description: 利用目标名称进行预设点的推测和筛选，保留匹配长度最长、匹配段数最少的预设点
	* @param target 目标名称
	* @param resource 准备匹配的关联预设点数组
	* @return List<PresetPoint>
	*/
	public static List<PresetPoint> TalkWord_analysePresetPointWithTarget(String target,List<PresetPoint> resource)
	{
		// Returns the presets with the highest matched length and, among those, the fewest matched
		// pieces; ties are all returned in input order. An empty target or an empty resource list
		// gives an empty list.
		List<PresetPoint> marr_result=new ArrayList<PresetPoint>();
		if(target==null || target.equals("") || resource.size()==0)
		{
			return marr_result;
		}
		else 
		{
			int value_length=0;
			int value_count=0;
			
			for (int i = 0; i < resource.size(); i++) {
				PresetPoint c_point=resource.get(i);
				
				List<String> marr_check=new ArrayList<String>();
				// The score starts as "0","0" because TalkWord_analysePresetPoint_range reads and
				// rewrites it as strings.
				marr_check.add("0");
				marr_check.add("0");
				
				TalkWord_analysePresetPoint_range(0, 1, c_point.getName(), target, false, marr_check);
				
				int value_check_length=Integer.valueOf(marr_check.get(0));
				int value_check_count=Integer.valueOf(marr_check.get(1));				
				
				// The first preset always seeds the result, even with a zero score.
				if(marr_result.size()==0)
				{
					marr_result.add(c_point);
					value_length=value_check_length;
					value_count=value_check_count;
				}
				else 
				{
					if(value_check_length>value_length)
					{
						marr_result.clear();
						marr_result.add(c_point);
						value_length=value_check_length;
						value_count=value_check_count;
					}
					else if (value_check_length==value_length) 
					{
						if(value_check_count<value_count)
						{
							marr_result.clear();
							marr_result.add(c_point);
							value_length=value_check_length;
							value_count=value_check_count;
						}
						else if (value_check_count==value_count) 
						{
							marr_result.add(c_point);
						}
					}
				}
				
			}
			
			return marr_result;
		}
	}
	
	/**
	* @Title: TalkWord_analysePresetPoint_range
	* @Description: 利用语音字符串中的talkword类型名称进行预设点的推测和筛选
	* @param location 资源字符串当前位置
	* @param length 资源字符串中当前长度
	* @param resource 准备匹配的预设点名称
	* @param target 目标名称
	* @param isContinue 是否是连续累积的，即用来累积非连续次数
	* @param result 结果集，依次为匹配总长度和匹配段数
	* @return void
	*/
	public static void TalkWord_analysePresetPoint_range(int location,int length,String resource,String target,boolean isContinue,List<String> result)
	{
		// Recursion ends once the window passes the end of the name or has length 0, or the target
		// is empty.
		if(location+length>resource.length() || length==0 || target.equals("") || target == null)
		{
			return;
		}
		else
		{
			// The window grows along the preset name while the target still contains it. When a
			// grown window fails, its part before the last character counts as one piece and
			// scanning restarts at that last character. Example: name 客厅灯, target 客厅台灯: 客 and 客厅
			// pass, 客厅灯 fails and adds 2, then 灯 passes at the end, giving length 3 with 2 pieces.
			int value_total_length=Integer.valueOf(result.get(0));
			int value_total_count=Integer.valueOf(result.get(1));
			
			String str_check=resource.substring(location, location+length);
			boolean containsWord=false;
			
			if(target.contains(str_check))
			{
				containsWord=true;
			}
			
			if(location+length==resource.length())
			{
				if(containsWord)
				{
					// 讲话内容包含前面一部分，进行重复累积个数累加
					value_total_length+=str_check.length();
					value_total_count++;
					
					result.clear();
					result.add(String.valueOf(value_total_length));
					result.add(String.valueOf(value_total_count));
					
					return;
				}
				else
				{
					// At the end of the name with a failed grown window, the contained prefix is
					// counted and the last character is rescanned alone.
					if(isContinue)
					{
						// 如果没有相同包含的字符串，但是isContinue=true，表示前面是存在，但到这边不存在了，所以将最后一位字符减掉
						value_total_length+=(str_check.length()-1);
						value_total_count++;
						result.clear();
						result.add(String.valueOf(value_total_length));
						result.add(String.valueOf(value_total_count));
						
						TalkWord_analysePresetPoint_range(location+length-1, 1, resource, target, false, result);
					}
					
					return;
				}
			}
			else 
			{
				if(containsWord)
				{
					TalkWord_analysePresetPoint_range(location, length+1, resource, target, true, result);
					return;
				}
				else
				{
					if(isContinue)
					{
						// 符合要求的字符串在前面
						value_total_length+=(str_check.length()-1);
						value_total_count++;
						result.clear();
						result.add(String.valueOf(value_total_length));
						result.add(String.valueOf(value_total_count));
						
						TalkWord_analysePresetPoint_range(location+length-1, 1, resource, target, false, result);
						return;
					}
					else
					{
						// A single character that is not in the target is skipped by moving the
						// window one place on.
						TalkWord_analysePresetPoint_range(location+length, 1, resource, target, false, result);
						return;
					}
				}
			}
		}
	}
	
	/**
	* @Title: TalkWord_analyseDeviceWithAbove
	* @Description: 根据前后的动词信息筛选设备结果
	* @param above 动词数组(前)
	* @param later 动词数组(后)
	* @param resource 存在结果的设备集
	* @return List<Device>
	*/
	public static List<Device> TalkWord_analyseDeviceWithAbove(List<String> above,List<String> later,List<Device> resource)
	{
		List<Device> marr_result_device=new ArrayList<Device>();
		List<List<Integer>> marr_result_score=new ArrayList<List<Integer>>();
		
		// For each device, every VoicePinyin it owns is scored against the syllables before and
		// after the segment. The device keeps its best summed length, with the smallest piece
		// count among pinyins tied at that length.
		for (int i = 0; i < resource.size(); i++) {
			Device c_device=resource.get(i);
			
			int value_length=0;
			int value_count=0;
			for (VoicePinyin item_pinyin : c_device.getPinyins()) {
				
				List<Integer> marr_above_check=new ArrayList<Integer>();
				marr_above_check.add(0);
				marr_above_check.add(0);
				
				// An empty above or later list makes the called method return at once, so that
				// side adds 0 to both length and count.
				TalkWord_analyseDevice_startID(0, 0, above, item_pinyin.getPinyin(), false, marr_above_check);
				
				List<Integer> marr_later_check=new ArrayList<Integer>();
				marr_later_check.add(0);
				marr_later_check.add(0);
				
				TalkWord_analyseDevice_startID(0, 0, later, item_pinyin.getPinyin(), false, marr_later_check);
				
				int value_check_result_length=marr_above_check.get(0)+marr_later_check.get(0);
				int value_check_result_count=marr_above_check.get(1)+marr_later_check.get(1);
				if(value_check_result_length>value_length)
				{
					value_length=value_check_result_length;
					value_count=value_check_result_count;
				}
				else if(value_check_result_length==value_length)
				{
					// value_count starts at 0, so a pinyin tied at the starting length of 0 leaves
					// the count at 0.
					value_count=Math.min(value_count, value_check_result_count);
				}
			}
			
			// Across devices: the higher length wins, then fewer pieces, and full ties are all
			// kept. Only the first stored score is compared because every stored score is equal.
			if(marr_result_score.size()==0)
			{
				marr_result_device.add(c_device);
				
				List<Integer> mList=new ArrayList<Integer>();
				mList.add(value_length);
				mList.add(value_count);
				marr_result_score.add(mList);
			}
			else
			{
				List<Integer> arr_compare=marr_result_score.get(0);
				int value_length_compare=arr_compare.get(0);
				int value_count_compare=arr_compare.get(1);
				
				if(value_length_compare<value_length)
				{
					marr_result_device.clear();
					marr_result_score.clear();
					
					marr_result_device.add(c_device);
					
					List<Integer> mList=new ArrayList<Integer>();
					mList.add(value_length);
					mList.add(value_count);
					marr_result_score.add(mList);
				}
				else if(value_length_compare==value_length)
				{
					if(value_count_compare>value_count)
					{
						marr_result_device.clear();
						marr_result_score.clear();
						marr_result_device.add(c_device);
						
						List<Integer> mList=new ArrayList<Integer>();
						mList.add(value_length);
						mList.add(value_count);
						marr_result_score.add(mList);
					}
					else
					{
						if(value_count_compare==value_count)
						{
							marr_result_device.add(c_device);
							
							List<Integer> mList=new ArrayList<Integer>();
							mList.add(value_length);
							mList.add(value_count);
							marr_result_score.add(mList);
						}
					}
				}
			}
		}		
		
		return marr_result_device;
	}
	
	/**
	* @Title: TalkWord_analyseDevice_startID
	* @Description: 利用语音字符串中的talkword类型名称进行设备的推测和筛选
	* @param startID 资源字符串开始ID
	* @param endID 资源字符串结束ID
	* @param resource 准备匹配的关联的talkword
	* @param target 讲话内容
	* @param isContinue 是否是连续累积的，即用来累积非连续次数
	* @param result 结果集，依次为匹配总长度和匹配段数
	* @return void
	*/
	public static void TalkWord_analyseDevice_startID(int startID,int endID,List<String> resource,String target,boolean isContinue,List<Integer> result)
	{
		// The window is the concatenation of resource[startID, endID), tested as a substring of
		// the target pinyin. Lengths are counted in characters of that joined string, and after a
		// failed window scanning restarts at endID, past the window.
		if(endID>resource.size() || resource.size()==0 || target.equals("") || target == null)
		{
			return;
		}
		else
		{
			int value_total_length=result.get(0);
			int value_total_count=result.get(1);
			
			String str_check="";
			boolean containsWord=false;
			
			// A start at 0,0 gives an empty window, which every target contains, so it only
			// widens. Example: syllables x, y, z and target xyw. x and xy pass, xyz fails at the
			// list end and adds length 2 with one piece. The empty window at 3,3 then adds one
			// more piece, giving 2 and 2.
			for (int i = startID; i < endID; i++) {
				str_check+=resource.get(i);
			}
			
			if(target.contains(str_check))
			{
				containsWord=true;
			}
			
			if(endID==resource.size())
			{
				if(containsWord)
				{
					// 讲话内容包含前面一部分，进行重复累积个数累加
					value_total_length+=str_check.length();
					value_total_count++;
					
					result.clear();
					
					List<Integer> mList=new ArrayList<Integer>();
					mList.add(value_total_length);
					mList.add(value_total_count);
					
					result.addAll(mList);
					
					return;
				}
				else
				{
					if(isContinue)
					{
						// 如果没有相同包含的字符串，但是isContinue=true，表示前面是存在，但到这边不存在了，所以将最后一位字符减掉
						value_total_length+=(str_check.length()-1);
						value_total_count++;
						result.clear();
						
						List<Integer> mList=new ArrayList<Integer>();
						mList.add(value_total_length);
						mList.add(value_total_count);						
						
						result.addAll(mList);
						
						TalkWord_analyseDevice_startID(endID, endID, resource, target, false, result);
					}
					
					return;
				}
			}
			else 
			{
				if(containsWord)
				{
					TalkWord_analyseDevice_startID(startID, endID+1, resource, target, true, result);
					return;
				}
				else
				{
					if(isContinue)
					{
						// 符合要求的字符串在前面
						value_total_length+=(str_check.length()-1);
						value_total_count++;
						result.clear();
						
						List<Integer> mList=new ArrayList<Integer>();
						mList.add(value_total_length);
						mList.add(value_total_count);	
						
						result.addAll(mList);
						
						TalkWord_analyseDevice_startID(endID, endID, resource, target, false, result);
						return;
					}
					else
					{
						TalkWord_analyseDevice_startID(endID+1, endID+1, resource, target, false, result);
						return;
					}
				}
			}
		}
	}
	
	/**
	* @Title: getOperationUnitInDeviceWithResult
	* @Description: 根据结果的开、关、停操作寻找设备内相应的操作单元，并用新结果替换第row项
	* @param item
	* @param mVoiceCommand
	* @param row 目前需要更新的行数(row)
	* @return void 
	*/
	public static void getOperationUnitInDeviceWithResult(VoicePinyinMatchingResult item,VoiceCommand mVoiceCommand,int row)
	{
		// item.mDevice must be set. For operation 0 (off), 1 (on) or 2 (stop), the device's units
		// are collected when at least one of their pinyins maps to that value in
		// isOperationPinyin; operation -1 changes nothing.
		if(item.getOperation()==0)
		{
			// 关
			ArrayList<Unit> marr_unit_off=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				// The labelled break stops at a unit's first matching pinyin, so each unit is
				// added at most once.
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==0)
					{
						marr_unit_off.add(item_unit);
						break loop;
					}
				}
			}
			
			// Any match replaces the entry at row with a new item: fixed command string for the
			// operation, the old item's context, empty candidate lists, and either the single unit
			// or all units with singleItem false. Span and operation are not copied over.
			if(marr_unit_off.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("关");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_off.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_off.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_off);
				}
				
				mVoiceCommand.getMarr_items().remove(row);
				mVoiceCommand.getMarr_items().add(row, item_new);
			}
		}
		// The three blocks are separate ifs, but nothing changes the operation between them, so at
		// most one of them acts.
		if(item.getOperation()==1)
		{
			// 开
			ArrayList<Unit> marr_unit_on=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==1)
					{
						marr_unit_on.add(item_unit);
						break loop;
					}
				}
			}
			
			if(marr_unit_on.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("开");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_on.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_on.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_on);
				}
				
				mVoiceCommand.getMarr_items().remove(row);
				mVoiceCommand.getMarr_items().add(row, item_new);
			}
		}
		if(item.getOperation()==2)
		{
			// 停
			ArrayList<Unit> marr_unit_stop=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==2)
					{
						marr_unit_stop.add(item_unit);
						break loop;
					}
				}
			}
			
			if(marr_unit_stop.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("停");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_stop.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_stop.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_stop);
				}
				
				mVoiceCommand.getMarr_items().remove(row);
				mVoiceCommand.getMarr_items().add(row, item_new);
			}
		}
	}
	
	/**
	* @Title: getOperationUnitInDeviceWithResult
	* @Description: 根据结果的开、关、停操作寻找设备内相应的操作单元，返回相应的新处理对象
	* @param item
	* @return VoicePinyinMatchingResult
	*/
	public static VoicePinyinMatchingResult getOperationUnitInDeviceWithResult(VoicePinyinMatchingResult item)
	{
		// Same unit lookup as the overload above, but marr_items is left alone and the replacement
		// is returned. The original item comes back when the operation is not 0, 1 or 2 or when no
		// unit matches.
		VoicePinyinMatchingResult item_last=item;
		
		if(item.getOperation()==0)
		{
			// 关
			ArrayList<Unit> marr_unit_off=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==0)
					{
						marr_unit_off.add(item_unit);
						break loop;
					}
				}
			}
			
			if(marr_unit_off.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("关");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_off.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_off.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_off);
				}
				
				item_last=item_new;
			}
		}
		if(item.getOperation()==1)
		{
			// 开
			ArrayList<Unit> marr_unit_on=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==1)
					{
						marr_unit_on.add(item_unit);
						break loop;
					}
				}
			}
			
			if(marr_unit_on.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("开");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_on.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_on.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_on);
				}
				
				item_last=item_new;
			}
		}
		if(item.getOperation()==2)
		{
			// 停
			ArrayList<Unit> marr_unit_stop=new ArrayList<Unit>();
			for(Unit item_unit:item.mDevice.getUnits())
			{
				loop:for(VoicePinyin item_pinyin:item_unit.getVoicePinyins())
				{
					if(isOperationPinyin(item_pinyin)==2)
					{
						marr_unit_stop.add(item_unit);
						break loop;
					}
				}
			}
			
			if(marr_unit_stop.size()>0)
			{
				VoicePinyinMatchingResult item_new=new VoicePinyinMatchingResult();
				item_new.setCommandString("停");
				item_new.setcurrentScene(item.getcurrentScene());
				item_new.setcurrentDevice(item.getcurrentDevice());
				item_new.setMarr_secenes(new ArrayList<Scene>());
				item_new.setMarr_devices(new ArrayList<Device>());
				item_new.setMarr_presetPoints(new ArrayList<PresetPoint>());
				item_new.setMarr_units(new ArrayList<Unit>());
				item_new.setMarr_commands(new ArrayList<Command>());
				item_new.setMarr_cameraCommands(new ArrayList<CameraCommand>());
				item_new.setMarr_systemCommands(new ArrayList<SystemCommand>());
				
				if(marr_unit_stop.size()==1)
				{
					item_new.setSingleItem(true);
					item_new.setmUnit(marr_unit_stop.get(0));
				}
				else
				{
					item_new.setSingleItem(false);
					item_new.setMarr_units(marr_unit_stop);
				}
				
				item_last=item_new;
			}
		}
		
		return item_last;
	}
	
	/**
	* @Title: getMatchesWithResourceArray
	* @Description: 在相应资源结果内查找与语音字符串当前位置的匹配结果，并将合格的结果加入到结果集中
	* @param mResourceArray 资源结果数组
	* @param mLogogram 语音字符串汉字
	* @param mPinyin 语音拼音数组
	* @param mLocation 当前分析在语音字符串中的位置
	* @param mResultArray 所有匹配结果集
	* @return void
	*/	
	public static void getMatchesWithResourceArray(List<VoicePinyin> mResourceArray,String mLogogram,List<String> mPinyin,int mLocation,ArrayList<VoicePinyinMatchingResult> mResultArray)
	{
		// 首先剔除“操作”指令，不对其进行搜索
		for (int i = mResourceArray.size()-1; i >= 0; i--) {
			// Operation words are removed first, mutating the caller's list, so on, off and stop
			// words never become spans here and only appear in the gaps analysed later.
			VoicePinyin item=mResourceArray.get(i);
			if(isOperationPinyin(item)!=-1)
			{
				mResourceArray.remove(i);
			}
		}
		
		for (VoicePinyin item: mResourceArray) {
			// 首先对资源字符串的Effective进行判断
			if(item.getScene()!=null && item.getScene().getEffective()==0 
					|| (item.getDevice()!=null && item.getDevice().getEffective()==0)
					|| (item.getUnit()!=null && item.getUnit().getEffective()==0)
					|| (item.getPreset()!=null && item.getPreset().getEffective()==0)
					|| (item.getSystemCommand()!=null && item.getSystemCommand().getEffective()==0))
			{
				// Resources whose linked scene, device, unit, preset point or system command has
				// effective 0 are skipped.
				continue;
			}
			
			// A resource may be at most one character longer than the text left from mLocation.
			// Example: with 4 characters at location 2, names of up to 3 characters pass, and
			// mLength clamps the compared span to the 2 characters available.
			if(item.getPinyin_logogram().length()==0 || item.getPinyin_logogram().length()>mLogogram.length()-mLocation+1)
			{
				// 资源汉字字符为空或大于匹配对象
				continue;
			}
			
			// mStartID：分析字符串起始位置，mLength：分析字符串长度
			int mStartID=mLocation;
			int mLength=Math.min(mLogogram.length()-mLocation, item.getPinyin_logogram().length());
			
			// str_target_logogram,str_target_pinyin：目标汉字、目标拼音字符串
			String str_target_logogram=mLogogram.substring(mStartID, mStartID+mLength);
			// The span's spoken syllables are joined with no separator and compared with the
			// resource's underscore-split syllables.
			String str_target_pinyin="";
			for (int i = mLocation; i < mLocation+mLength; i++) {
				str_target_pinyin+=mPinyin.get(i);
			}

			String[] checks = item.getPinyin_underline().split("_");
			ArrayList<String> marr_check = new ArrayList<String>();
			for (int i = 0; i < checks.length; i++) {
				marr_check.add(checks[i]);
			}
			
			// value_matching_logogram:汉字匹配度，value_matching_pinyin:拼音匹配度，value_matching_result:最终匹配度
			long value_matching_logogram=500;
			long value_matching_pinyin_minus_1=-1;
			long value_matching_pinyin=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,str_target_pinyin,false);
			long value_matching_pinyin_plus_1=-1;
			
			// str_target_pinyin_minus_1,str_target_pinyin_plus_1：拼音匹配度减一位和加一位时的拼音字符串
			String str_target_pinyin_minus_1="";
			String str_target_pinyin_plus_1="";
			
			if(str_target_logogram.equals(item.getPinyin_logogram()))
			{
				if(mLocation+mLength<mLogogram.length())
					// 如果存在比其长的字符串，进行+1个的分析
					value_matching_logogram=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,mLogogram.substring(mStartID, mStartID+mLength+1),true);
				else
					value_matching_logogram=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,str_target_logogram,true);
			
			}
			if(value_matching_logogram<300)
			{
				continue;
			}

			// 计算拼音字符串长度减一的匹配值
			if(mLength>1)
			{
				// The one-syllable-shorter score exists only for spans longer than one, and the
				// one-longer score only when text remains after the span; a missing score stays
				// -1.
				for (int i = mStartID; i < mStartID+mLength-1; i++) {
					str_target_pinyin_minus_1+=mPinyin.get(i);
				}
				value_matching_pinyin_minus_1=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,str_target_pinyin_minus_1,false);
			}
			
			// 计算拼音字符串长度加一的匹配值
			if(mLocation+mLength<mLogogram.length())
			{
				for (int i = mStartID; i < mStartID+mLength+1; i++) {
					str_target_pinyin_plus_1+=mPinyin.get(i);
				}
				value_matching_pinyin_plus_1=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,str_target_pinyin_plus_1,false);
			}
					
			// 是否已获取最终结果
			boolean getFinalValue=false;
			
			// 前面字符串搜索标记
			while (true) {
				// 如果剪除一位结果不存在，则跳过此步骤的判断
				if(value_matching_pinyin_minus_1==-1)
					break;
				
				// 如果已获取最终结果，则跳出此循环进行下一组判断
				if(getFinalValue)break;
				
				// 如果剪除一位的值<当前值，则不符合的话跳过此步骤的判断
				if(value_matching_pinyin_minus_1<value_matching_pinyin)
					break;
				
				// 如果剪除一位的值<加一位的值，跳过此步骤的判断
				if(value_matching_pinyin_minus_1<value_matching_pinyin_plus_1)
					break;
				
				// 计算剪除一位后的汉字匹配度
				long value_matching_logogram_check=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,mLogogram.substring(mStartID, mStartID+mLength-1),true);
				
				// 如果汉字匹配度满足条件，设置向后成立的值
				if(value_matching_logogram_check>=300)
				{
					// Each while(true) block runs once and uses break to leave early. The shorter
					// span is taken only when its syllable score is at least both the current and
					// the longer score and its characters still score 300 or more.
					value_matching_logogram=value_matching_logogram_check;
					value_matching_pinyin=value_matching_pinyin_minus_1;
					
					mLength=mLength-1;
					getFinalValue=true;
				}

				// 跳出循环
				break;
			}			
			

			// The current length is confirmed when it scores at least as well as the longer span,
			// text remains after it, and its characters score 300 or more; at the end of the text
			// this block is skipped.
			while (true) 
			{
				if(getFinalValue)break;
				
				if(value_matching_pinyin<value_matching_pinyin_plus_1)
					break;
				
				if(mLocation+mLength>=mLogogram.length())break;
				
				long value_matching_logogram_check=GSVoiceControlMethod.getPinyinMatchingResult(marr_check,mLogogram.substring(mStartID, mStartID+mLength),true);
				
				if(value_matching_logogram_check>=300)
				{
					value_matching_logogram=value_matching_logogram_check;
					
					getFinalValue=true;
				}
				
				break;
			}

			// 后面字符串搜索标记
			while (true) 
			{
				// The span grows by one only when the longer syllable score is strictly higher,
				// and the character score is left unchanged. Example: current 300 and one-longer
				// 350 give mLength+1 with a syllable score of 350.
				if(getFinalValue) break;
				
				if(value_matching_pinyin>=value_matching_pinyin_plus_1)
					break;
				
				value_matching_pinyin=value_matching_pinyin_plus_1;
				
				mLength=mLength+1;
				
				break;
			}
			
			
			// 只提取拼音匹配度>=250的匹配结果
			if(value_matching_pinyin>=250)
			{
				// The result is (character score + syllable score) squared times the resource name
				// length, favouring longer names. For 500 and 400 on a two-character name: 900 ×
				// 900 × 2 = 1,620,000.
				long value_matching_result=value_matching_logogram+value_matching_pinyin;
				
				// 给名称更长的指令添加优先级
				value_matching_result=value_matching_result*item.getName().length()*value_matching_result;
				
				ArrayList<VoicePinyinMatchingResult> arr_search=new ArrayList<VoicePinyinMatchingResult>();
				// At most one result exists per start and end span, because a new one is created
				// only when none matches and a replacement removes the old one first.
				for (int i = 0; i < mResultArray.size(); i++) {
					VoicePinyinMatchingResult item_matchingResult=mResultArray.get(i);
					if(item_matchingResult.getStartID()==mStartID && item_matchingResult.getEndID()==mStartID+mLength)
					{
						arr_search.add(item_matchingResult);
					}
				}
				
				if(arr_search.size()>0)
				{
					VoicePinyinMatchingResult item_result=arr_search.get(0);
					// A higher value replaces the span's result with one holding just this pinyin.
					if(item_result.getMatchingValue()<value_matching_result)
					{
						mResultArray.remove(item_result);
						
						VoicePinyinMatchingResult mMatchingResult=new VoicePinyinMatchingResult();
						mMatchingResult.setMatchingValue(value_matching_result);
						mMatchingResult.setStartID(mStartID);
						mMatchingResult.setEndID(mStartID+mLength);

						ArrayList<VoicePinyin> mArrayList=new ArrayList<VoicePinyin>();
						mArrayList.add(item);
						mMatchingResult.setVoicePinyins(mArrayList);
						
						mResultArray.add(mMatchingResult);
					}
					else if (item_result.getMatchingValue()==value_matching_result) 
					{
						// An equal value adds this pinyin as another candidate for the span,
						// unless a pinyin already there points to the same object.
						boolean needToAdd=true;
						for (VoicePinyin item_pinyin : item_result.getVoicePinyins()) {
							if((item_pinyin.getScene()!=null && item.getScene()!=null && item_pinyin.getScene().getId()==item.getScene().getId()) 
									|| (item_pinyin.getDevice()!=null && item.getDevice()!=null &&  item_pinyin.getDevice().getId()==item.getDevice().getId()) 
									|| (item_pinyin.getUnit()!=null && item.getUnit()!=null && item_pinyin.getUnit().getId()==item.getUnit().getId())
									|| (item_pinyin.getPreset()!=null && item.getPreset()!=null && item_pinyin.getPreset().getId()==item.getPreset().getId())
									|| (item_pinyin.getCommand()!=null && item.getCommand()!=null && item_pinyin.getCommand().getId()==item.getCommand().getId())
									|| (item_pinyin.getCameraCommand()!=null && item.getCameraCommand()!=null && item_pinyin.getCameraCommand().getId()==item.getCameraCommand().getId())
									|| (item_pinyin.getSystemCommand()!=null && item.getSystemCommand()!=null && item_pinyin.getSystemCommand().getId()==item.getSystemCommand().getId()))
							{
								// 该项已经存在，没必要再继续添加
								needToAdd=false;
								break;
							}
						}
						if(needToAdd) 
						{
							item_result.getVoicePinyins().add(item);
							
							int value_result_pinyin=isOperationPinyin(item);
							if(value_result_pinyin!=-1)
							{
								item_result.isOperationPinyin=value_result_pinyin;
							}
						}
					}
				}
				else
				{
					VoicePinyinMatchingResult mMatchingResult=new VoicePinyinMatchingResult();
					mMatchingResult.setMatchingValue(value_matching_result);
					mMatchingResult.setStartID(mStartID);
					mMatchingResult.setEndID(mStartID+mLength);
					// A new span records the pinyin's operation kind and starts its candidate list
					// with this pinyin.
					mMatchingResult.setOperationPinyin(isOperationPinyin(item));
					
					ArrayList<VoicePinyin> mArrayList=new ArrayList<VoicePinyin>();
					mArrayList.add(item);
					mMatchingResult.setVoicePinyins(mArrayList);
					
					mResultArray.add(mMatchingResult);
				}
			}
		}
	}
	
	/**
	* @Title: isOperationPinyin
	* @Description: 返回一个拼音是否为opertation拼音类型的，1表示为开、2表示为停、0表示关、-1表示是其它拼音
	* @return int
	*/
	private static int isOperationPinyin(VoicePinyin voicePinyin)
	{
		// Checks the on, then off, then stop words and returns 1, 0 or 2 for the first list
		// holding the pinyin exactly; a null pinyin or no match gives -1.
		for (int i = 0; i < marr_operations_checkPinyinArrayList_on.length; i++) {
			if(voicePinyin.getPinyin()!=null && voicePinyin.getPinyin().equals(marr_operations_checkPinyinArrayList_on[i]))
				return 1;
		}
		
		for (int i = 0; i < marr_operations_checkPinyinArrayList_off.length; i++) {
			if(voicePinyin.getPinyin()!=null && voicePinyin.getPinyin().equals(marr_operations_checkPinyinArrayList_off[i]))
				return 0;
		}
		
		for (int i = 0; i < marr_operations_checkPinyinArrayList_stop.length; i++) {
			if(voicePinyin.getPinyin()!=null && voicePinyin.getPinyin().equals(marr_operations_checkPinyinArrayList_stop[i]))
				return 2;
		}
		
		return -1;
	}

	/**
	* @Title: getTalkwordTypes
	* @Description: 返回所有有效的语音talk类型词语Array
	* @return List<String>
	*/
	public static List<String> getTalkwordTypes()
	{
		// 获得相应的talkwordTypes类型来作为语音识别对象
		List<String> TalkwordTypes=new ArrayList<String>();
		// A new list is built on every call. parsingTheVoiceString scans it from the end for the
		// longest contained type, and setTalkWords stores one TalkWord row per entry, so a new
		// entry here becomes a talkword on the next setTalkWords run.
		TalkwordTypes.add("灯");TalkwordTypes.add("窗");
		TalkwordTypes.add("大门");TalkwordTypes.add("侧门");TalkwordTypes.add("边门");TalkwordTypes.add("正门");TalkwordTypes.add("房门");
		TalkwordTypes.add("冰箱");TalkwordTypes.add("水帘");TalkwordTypes.add("湿帘");TalkwordTypes.add("风机");TalkwordTypes.add("台灯");TalkwordTypes.add("窗帘");TalkwordTypes.add("电视");TalkwordTypes.add("空调");
		TalkwordTypes.add("车库门");TalkwordTypes.add("办公室门");TalkwordTypes.add("客厅门");TalkwordTypes.add("卧室门");
		TalkwordTypes.add("仓库门");TalkwordTypes.add("电风扇");
		TalkwordTypes.add("加湿器");TalkwordTypes.add("洗衣机");TalkwordTypes.add("电饭煲");TalkwordTypes.add("落地扇");
		TalkwordTypes.add("油烟机");TalkwordTypes.add("扫地机");
		TalkwordTypes.add("净化器");TalkwordTypes.add("音箱");TalkwordTypes.add("水泵");TalkwordTypes.add("灌溉");TalkwordTypes.add("喷灌");TalkwordTypes.add("滴灌");
		TalkwordTypes.add("卷膜");TalkwordTypes.add("电磁阀");TalkwordTypes.add("热水器");
		
		// 所有灯 has its own expansion in screeningVoiceResult, which turns it into every device
		// named with 灯.
		TalkwordTypes.add("所有灯");
		
		return TalkwordTypes;
	}
	
	/**
	* @Title: setTalkWords
	* @Description: 将所有的语音talk类型词语作为TalkWord和VoicePinyin存入SQL，并删除不再使用的TalkWord
	* @return void
	*/
	public static void setTalkWords()
	{
		// Every existing TalkWord starts as a removal candidate. Types from getTalkwordTypes that
		// already exist are taken off that list, and whatever remains is removed at the end.
		List<String> arr_types=getTalkwordTypes();
		List<TalkWord> marr_talkword_remove = DataSupport.findAll(TalkWord.class);
		
		// 循环判断是否存在，有不存在的存入，有存在的从待删除列表中移除
		for (String item : arr_types) 
		{
			List<TalkWord> arr_search = DataSupport.where("name = ?" ,item).find(TalkWord.class);
			
			// A missing type gets a new TalkWord plus the VoicePinyin rows ChineseLetter builds
			// for it, each linked to the new row and saved.
			if(arr_search.size()==0)
			{
				TalkWord c_talkword=new TalkWord();
				c_talkword.setName(item);
				c_talkword.save();
				
				List<VoicePinyin> voicepys=ChineseLetter.getVoicePinyins(item, "talkword");
				for (int i = 0; i < voicepys.size(); i++) {
					voicepys.get(i).setTalkWord(c_talkword);
					voicepys.get(i).save();
				}
			}
			else
			{
				if(arr_search.size()==1)
				{
					// With exactly one row for the type, every VoicePinyin linked to it gets owner
					// talkword, the shared owner that parsingTheVoiceString queries.
					ContentValues values = new ContentValues();
					values.put("owner", "talkword");		// 不管是否为正确的owner，全部复置为talkword
					DataSupport.updateAll(VoicePinyin.class, values, "talkword_id= ?", String.valueOf(arr_search.get(0).getId()));
				}
			
				// Only the first same-named row is taken off the removal list, so when a type has
				// several rows the extra ones are removed at the end.
				for (int i = 0; i < marr_talkword_remove.size(); i++) 
				{
					if(marr_talkword_remove.get(i).getName().equals(item))
					{
						marr_talkword_remove.remove(i);
						break;
					}
				}
			}
		}
		
		// Leftover rows go to SqlManager.RemoveTalkWord from the end of the list backwards.
		while (marr_talkword_remove.size()>0) {
			TalkWord item_remove=marr_talkword_remove.get(marr_talkword_remove.size()-1);
			SqlManager.RemoveTalkWord(item_remove);
			marr_talkword_remove.remove(marr_talkword_remove.size()-1);
		}
	}
	
	// 按单元名称排序，名称相同时按所属设备名称排序
	public static class MyComparator implements Comparator<VoicePinyin>
	{
		/**
		 * Used only when every candidate is a unit, so getUnit is non-null; ties on unit name fall
		 * back to the owning device's name.
		 */
		@Override
		public int compare(VoicePinyin o1, VoicePinyin o2) {
			return o1.getUnit().getName().compareTo(o2.getUnit().getName())!=0
					? o1.getUnit().getName().compareTo(o2.getUnit().getName())
					: o1.getUnit().getDevice().getName().compareTo(o2.getUnit().getDevice().getName());
		}
	}
	
	/**
	 * Result of parsingTheVoiceString. commandType holds a commandType ordinal, matchValue the
	 * winning calculated value, and marr_items the resolved items; ignored entries stay in the
	 * list with their flag set.
	 */
	public static class VoiceCommand
	{
		private String answerString;
		private String commandString;
		private int commandType;
		/**
		 * effective is an int read through isEffective; this file writes only 1 and 0.
		 */
		private int effective;
		private Device mDevice;
		private Scene mScene;
		/**
		 * Items appear in spoken order, possibly followed by one inferred preset point item.
		 */
		private List<VoicePinyinMatchingResult> marr_items;
		private long matchValue;
		private int section;
		
		public String getCommandString() {
			return commandString;
		}
		
		public void setCommandString(String commandString) {
			this.commandString = commandString;
		}
		
		public int isEffective() {
			return effective;
		}
		
		public void setEffective(int i) {
			effective = i;
		}
		
		public int getSection() {
			return section;
		}
		
		public void setSection(int section) {
			this.section = section;
		}
		
		public int getCommandType() {
			return commandType;
		}
		
		public void setCommandType(int commandType) {
			this.commandType = commandType;
		}
		
		public Scene getmScene() {
			return mScene;
		}
		
		public void setmScene(Scene mScene) {
			this.mScene = mScene;
		}
		
		public Device getmDevice() {
			return mDevice;
		}
		
		public void setmDevice(Device mDevice) {
			this.mDevice = mDevice;
		}
		
		public List<VoicePinyinMatchingResult> getMarr_items() {
			return marr_items;
		}
		
		public void setMarr_items(List<VoicePinyinMatchingResult> marr_items) {
			this.marr_items = marr_items;
		}
		
		public String getAnswerString() {
			return answerString;
		}
		
		public void setAnswerString(String answerString) {
			this.answerString = answerString;
		}
		
		public long getMatchValue() {
			return matchValue;
		}
		
		public void setMatchValue(long matchValue) {
			this.matchValue = matchValue;
		}
	}
	
	/**
	 * One spoken span and its resolution. The span, score, candidate pinyins, operations and
	 * combined style come from GSVoiceControlMethod.VoiceResult. The m* fields hold the resolved
	 * target, and the marr_* lists hold candidates when singleItem is false.
	 */
	public static class VoicePinyinMatchingResult extends GSVoiceControlMethod.VoiceResult
	{
		private String commandString;
		/**
		 * currentDevice and currentScene are the context in force after this item, which
		 * parsingTheVoiceString passes on to the next segment.
		 */
		private Device currentDevice;
		private Scene currentScene;
		/**
		 * Set by the de-duplication pass when a later single item targets the same object.
		 */
		private boolean ignored;
		/**
		 * Operation kind from isOperationPinyin for the pinyin that created the span: 1 on, 0 off,
		 * 2 stop, -1 other.
		 */
		private int isOperationPinyin;
		private CameraCommand mCameraCommand;
		private Command mCommand;
		private Device mDevice;
		private PresetPoint mPresetPoint;
		private Scene mScene;
		private SystemCommand mSystemCommand;
		private Unit mUnit;
		/**
		 * marr_above and marr_later hold the spoken syllables in the gaps before and after the
		 * span; neighbouring segments share one list object for the gap between them.
		 */
		private ArrayList<String> marr_above;
		private List<CameraCommand> marr_cameraCommands;
		private List<Command> marr_commands;
		private List<Device> marr_devices;
		private ArrayList<String> marr_later;
		private List<PresetPoint> marr_presetPoints;
		private List<Scene> marr_scenes;
		private List<SystemCommand> marr_systemCommands;
		private List<Unit> marr_units;
		/**
		 * Items in marr_items with singleItem true were resolved to one target held in an m*
		 * field.
		 */
		private boolean singleItem;
		
		public String getCommandString() {
			return commandString;
		}
		
		public void setCommandString(String commandString) {
			this.commandString = commandString;
		}
		
		public boolean isSingleItem() {
			return singleItem;
		}
		
		public void setSingleItem(boolean singleItem) {
			this.singleItem = singleItem;
		}
		
		public boolean isIgnored() {
			return ignored;
		}
		
		public void setIgnored(boolean ignored) {
			this.ignored = ignored;
		}
		
		public Scene getcurrentScene() {
			return currentScene;
		}
		
		public void setcurrentScene(Scene currentScene) {
			this.currentScene = currentScene;
		}
		
		public Device getcurrentDevice() {
			return currentDevice;
		}
		
		public void setcurrentDevice(Device currentDevice) {
			this.currentDevice = currentDevice;
		}
		
		public Scene getmScene() {
			return mScene;
		}
		
		public void setmScene(Scene mScene) {
			this.mScene = mScene;
		}
		
		public Device getmDevice() {
			return mDevice;
		}
		
		public void setmDevice(Device mDevice) {
			this.mDevice = mDevice;
		}
		
		public Unit getmUnit() {
			return mUnit;
		}
		
		public void setmUnit(Unit mUnit) {
			this.mUnit = mUnit;
		}
		
		public PresetPoint getmPresetPoint() {
			return mPresetPoint;
		}
		
		public void setmPresetPoint(PresetPoint mPresetPoint) {
			this.mPresetPoint = mPresetPoint;
		}
		
		public Command getmCommand() {
			return mCommand;
		}
		
		public void setmCommand(Command mCommand) {
			this.mCommand = mCommand;
		}
		
		public CameraCommand getmCameraCommand() {
			return mCameraCommand;
		}
		
		public void setmCameraCommand(CameraCommand mCameraCommand) {
			this.mCameraCommand = mCameraCommand;
		}
		
		public SystemCommand getmSystemCommand() {
			return mSystemCommand;
		}
		
		public void setmSystemCommand(SystemCommand mSystemCommand) {
			this.mSystemCommand = mSystemCommand;
		}
		
		public List<Scene> getMarr_scenes() {
			return marr_scenes;
		}
		
		public void setMarr_secenes(List<Scene> marr_scenes) {
			this.marr_scenes = marr_scenes;
		}
		
		public List<Device> getMarr_devices() {
			return marr_devices;
		}
		
		public void setMarr_devices(List<Device> marr_devices) {
			this.marr_devices = marr_devices;
		}
		
		public List<Unit> getMarr_units() {
			return marr_units;
		}
		
		public void setMarr_units(List<Unit> marr_units) {
			this.marr_units = marr_units;
		}
		
		public List<PresetPoint> getMarr_presetPoints() {
			return marr_presetPoints;
		}
		
		public void setMarr_presetPoints(List<PresetPoint> marr_presetPoints) {
			this.marr_presetPoints = marr_presetPoints;
		}
		
		public List<Command> getMarr_commands() {
			return marr_commands;
		}
		
		public void setMarr_commands(List<Command> marr_commands) {
			this.marr_commands = marr_commands;
		}
		
		public List<SystemCommand> getMarr_systemCommands() {
			return marr_systemCommands;
		}
		
		public void setMarr_systemCommands(List<SystemCommand> marr_systemCommands) {
			this.marr_systemCommands = marr_systemCommands;
		}
		
		public List<CameraCommand> getMarr_cameraCommands() {
			return marr_cameraCommands;
		}
		
		public void setMarr_cameraCommands(List<CameraCommand> marr_cameraCommands) {
			this.marr_cameraCommands = marr_cameraCommands;
		}
		
		/**
		 * Returns the stored field, distinct from the outer class's static isOperationPinyin
		 * method.
		 */
		public int isOperationPinyin() {
			return isOperationPinyin;
		}
		
		public void setOperationPinyin(int isOperationPinyin) {
			this.isOperationPinyin = isOperationPinyin;
		}
		
		public ArrayList<String> getMarr_above() {
			return marr_above;
		}
		
		public void setMarr_above(ArrayList<String> marr_above) {
			this.marr_above = marr_above;
		}
		
		public ArrayList<String> getMarr_later() {
			return marr_later;
		}
		
		public void setMarr_later(ArrayList<String> marr_later) {
			this.marr_later = marr_later;
		}
	}
	
	/**
	 * Only voiceResult is set in this file, stored as its ordinal in VoiceCommand.commandType.
	 */
	public enum commandType
	{
		manuallyChoose,
		voiceResult,
		systemMenu
	}
}
