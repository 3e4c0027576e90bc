/*
 * Reconciles the local LitePal database with object lists reported by a controller: cameras,
 * triggers, control points, serial devices, their child units, preset points, scene relations,
 * virtual objects, linkage rules and preset configuration. Most update methods follow one pattern.
 * They load the local rows for a controller and type, then match each incoming item by its remote
 * id. A match gets its sortNum and name updated and is dropped from the local list; an unmatched
 * item is saved as a new row; whatever is left in the local list is handed to a Remove method.
 * Removal cascades from scene to preset points and from device to units. A parent is deleted only
 * when all its children could be deleted; otherwise it is marked effective=0. Whenever a name is
 * set or changes, DOvoicePY rebuilds that entity's VoicePinyin rows under an owner key of the form
 * username_jid.
 */
package cn.fennenia.iot.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.MsgMark;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.PresetPoint_Command;
import cn.fennenia.iot.model.RelatedDevice;
import cn.fennenia.iot.model.RelatedUnit;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.model.TalkWord;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCameraControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotPreCfg;
import cn.fennenia.iot.xmpp.IotPreCfgObj;
import cn.fennenia.iot.xmpp.IotPreCfgObjectList;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;
import cn.fennenia.iot.xmpp.IotRelation;
import cn.fennenia.iot.xmpp.IotRemoteButton;
import cn.fennenia.iot.xmpp.IotRule;
import cn.fennenia.iot.xmpp.IotVobj;
import cn.fennenia.iot.xmpp.IotVobjmgr;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

//处理跟数据库操作相关的类
public class SqlManager {
	/**
	 * 更新设备到数据库
	 */
	public synchronized static void updateDevices(ArrayList<IotDevice> devices,List<Integer> importTypes,Controller iController){
					// Incoming devices are sorted into four buckets by type code, so each import
					// branch below only walks its own kind.
					List<IotDevice> trig=new ArrayList<IotDevice>();//触发器列表
					List<IotDevice> cams=new ArrayList<IotDevice>();//监控列表
					List<IotDevice> remotes=new ArrayList<IotDevice>();//控制点列表
					List<IotDevice> rs485s=new ArrayList<IotDevice>();//串口列表
					// Each flag gates one branch below, and that branch sets it back to 0 when it
					// finishes, so a type listed twice in importTypes is reconciled twice.
					int controlDevice_index=0;//跳过已经找到的设备列表
					int connectDevice_index=0;
					int remoteDevice_index=0;
					int scenes_index=0;
					// Devices whose type is not 6, 7, 8 or 12 fall through every test and are
					// ignored by this method.
					for (int i = 0; i < devices.size(); i++) {
						if(devices.get(i).getType()==7){//7为监控面板
							cams.add(devices.get(i));
						}
						else if(devices.get(i).getType()==6){//6为触发器
							trig.add(devices.get(i));
						}
						else if(devices.get(i).getType()==8){//8为控制点
							remotes.add(devices.get(i));
						}
						else if(devices.get(i).getType()==12){//12为485串口设备
							rs485s.add(devices.get(i));
						}
					}
					// Owner key used to tag VoicePinyin rows when a name changes or a row is
					// added; the "no pinyin yet" checks below use getonwer() instead, which builds
					// the same username_jid shape from AppInfo rather than from this controller.
					String owner=iController.getUser().getUsername()+"_"+iController.getJid();
					// importTypes decides which kinds are reconciled and in what order. A type
					// missing from importTypes leaves its local rows untouched. A type that is
					// present but has an empty bucket makes every local row of that type stale, so
					// all of them reach the removal loop.
					for (int i = 0; i < importTypes.size(); i++) {//从所有设备中遍历并添加到本地实体中
						if(importTypes.get(i)==7 && scenes_index==0){//如果解析类型有监控面板（即先解析监控面板）
							// This list is consumed as matches are found: each matched scene is
							// removed from it, so whatever is left after the loop is local data
							// the controller no longer reports.
							List<Scene> modle_scenes=DataSupport.where("controller_id = ? and type=?",iController.getId()+"",importTypes.get(i)+"").find(Scene.class);//从本地数据库中查询到现有所有的监控面板
							for (int k = 0; k < cams.size(); k++) {
								IotDevice iotDevice=cams.get(k);//网络上获取到的监控面板对象
								// A null name is normalised to "" so the equals() comparison below
								// cannot throw and the stored name is never null.
								if(iotDevice.getName()==null){
									iotDevice.setName("");
								}
								boolean needtoadd=true;//判断是否是新的监控面板
								for (int j = 0; j < modle_scenes.size(); j++) {//循环对比本地是否存在该监控面板实体
									// Matching uses the scene's mid against the remote id.
									// Example: local mids [3,5] and incoming ids [5,9]. Id 5
									// matches and gets sortNum 0. Id 9 is new and is saved with
									// sortNum 1. Mid 3 is left over and goes to RemoveScene.
									if(modle_scenes.get(j).getMid()==iotDevice.getId()){
										needtoadd=false;
										ContentValues values=new ContentValues();
										// sortNum is the item's position in the incoming list, so
										// local ordering follows the controller's ordering.
										values.put("sortNum", k);
										if(!iotDevice.getName().equals(modle_scenes.get(j).getName())){//如果网络上获取的名称和数据库中的名称不一样，则将数据库中的名称更新为网络设备的名称
											values.put("name", iotDevice.getName());
											// The in-memory name is set before DOvoicePY because
											// DOvoicePY builds the pinyin from getName(), not from
											// the database.
											modle_scenes.get(j).setName(iotDevice.getName());
											DOvoicePY(owner,null, modle_scenes.get(j), null, null,null,null);
										}
										else {//检测是否本地数据库中scene_id，没有该数据
						        			// The name is unchanged, but if no pinyin rows exist
						        			// for this scene they are generated now, so an entity
						        			// created without voice data still gets it.
						        			int mcount=DataSupport.where("owner=? and scene_id = ?",getonwer(),modle_scenes.get(j).getId()+"").count(VoicePinyin.class);
						        			if(mcount==0){
										        DOvoicePY(getonwer(),null, modle_scenes.get(j), null, null,null,null);
						        			}
										}
										// Only sortNum and, on a rename, name are written; every
										// other column of the existing row keeps its value.
										DataSupport.update(Scene.class, values,modle_scenes.get(j).getId());//更新状态
										// Removing the matched entry marks it as seen; the break
										// is needed because the index j is no longer valid for
										// this list.
										modle_scenes.remove(j);
										break;
									}
								}
								// New scenes start effective=1 and are saved before DOvoicePY,
								// which deletes and links pinyin rows by the scene's database id.
								if(needtoadd){//添加监控面板到本地数据库中
									Scene scene=new Scene();
									scene.setMid(iotDevice.getId());
									scene.setName(iotDevice.getName());
									scene.setSortNum(k);
									scene.setType(iotDevice.getType());
									scene.setEffective(1);
									scene.setEnable(iotDevice.getUseAble());
									scene.setController(iController);
									scene.save();
									DOvoicePY(owner,null, scene, null, null,null,null);//生成监控面板声音表
								}
							}
							// The leftovers are stale scenes. RemoveScene either deletes each one
							// or, if some of its preset points must survive, keeps it with
							// effective=0.
							for (int k = modle_scenes.size()-1; k >=0; k--) {//从后向前遍历，删除多余的监控数据（即本地数据库中中存在，但在刚刚网络上获取到的列表中不存在的旧数据，走到这里应该被删除了）
								RemoveScene(modle_scenes.get(k));//删除SCENE，及其下面的PRESTPOINT
							}
							scenes_index=0;
						}
						else if (importTypes.get(i)==8 && remoteDevice_index==0) {//如果解析类型有控制点
							// Control points (type 8) follow the scene pattern with Device rows
							// matched on devid; lastctl is refreshed on every match, not only on a
							// rename.
							List<Device> modle_devices=DataSupport.where("controller_id = ? and type=?",iController.getId()+"",importTypes.get(i)+"").find(Device.class);
							for (int j = 0; j <remotes.size(); j++) {
								IotDevice iotDevice=remotes.get(j);
								if(iotDevice.getName()==null){
									iotDevice.setName("");
								}
								boolean needtoadd=true;
								for (int k = 0; k < modle_devices.size(); k++) {//循环遍历本地控制点列表
									if(modle_devices.get(k).getDevid()==iotDevice.getId()){
										needtoadd=false;
										ContentValues values=new ContentValues();
										values.put("sortNum", j);
										values.put("lastctl", iotDevice.getLastctl());
										// A rename rewrites the stored name and regenerates this
										// device's voice entries under the controller's owner key.
										if(!iotDevice.getName().equals(modle_devices.get(k).getName())){//如果网络上的在收到即同步命令时更新到客户端的描述和更新时传入iotdevice时获取到的不一样
											values.put("name", iotDevice.getName());//则更新网络上的描述到本地和控制点描述值
											modle_devices.get(k).setName(iotDevice.getName());
											DOvoicePY(owner,modle_devices.get(k), null, null, null,null,null);
										}else{
						        			int mcount=DataSupport.where("owner=? and device_id = ?",getonwer(),modle_devices.get(k).getId()+"").count(VoicePinyin.class);
						        			if(mcount==0){
										        DOvoicePY(getonwer(),modle_devices.get(k), null, null, null,null,null);
						        			}
										}
										DataSupport.update(Device.class, values,modle_devices.get(k).getId());
										modle_devices.remove(k);//从旧数据中删除
										break;
									}
								}
								// A new control point copies readtype, enable and lastctl from the
								// remote object, and starts effective=1.
								if(needtoadd){//添加控制点至数据库中
									Device device=new Device();
									device.setDevid(iotDevice.getId());
									device.setName(iotDevice.getName());
									device.setSortNum(j);
									device.setType(iotDevice.getType());
									device.setEffective(1);
									device.setReadtype(iotDevice.getReadType());
									device.setEnable(iotDevice.getUseAble());
									device.setLastctl(iotDevice.getLastctl());
									device.setController(iController);
									device.save();
									DOvoicePY(owner,device, null, null, null,null,null);
								}
							}
				        	// Each local control point the controller did not report is removed;
				        	// RemoveDevice may keep it as effective=0 if it still has units that
				        	// cannot be deleted.
				        	for (int j = modle_devices.size()-1; j >=0; j--) {//循环删除旧数据
			                   RemoveDevice(modle_devices.get(j));
		                    }
							remoteDevice_index=0;
						}
						else if(importTypes.get(i)==6 && controlDevice_index==0){//如果解析类型有触发器
							// Triggers (type 6) use the same Device matching as control points.
							List<Device> modle_devices=DataSupport.where("controller_id = ? and type=?",iController.getId()+"",importTypes.get(i)+"").find(Device.class);
			        		for (int k = 0; k < trig.size(); k++) {
			        		    IotDevice iotDevice=trig.get(k);
			        		    if(iotDevice.getName()==null){
			        		    	iotDevice.setName("");
			        		    }
			        			boolean needtoadd=true;
			        			for (int j = 0; j <modle_devices.size(); j++) {
									if(modle_devices.get(j).getDevid()==iotDevice.getId()){
										needtoadd=false;
										ContentValues values=new ContentValues();
										values.put("sortNum", k);
										if(!iotDevice.getName().equals(modle_devices.get(j).getName())){
											values.put("name", iotDevice.getName());
											modle_devices.get(j).setName(iotDevice.getName());
			    							// In this branch lastctl is written only together with
			    							// a changed name; a matched trigger with the same name
			    							// keeps its stored lastctl.
			    							values.put("lastctl", iotDevice.getLastctl());
									        DOvoicePY(owner,modle_devices.get(j), null, null, null,null,null );
										}else{
						        			int mcount=DataSupport.where("owner=? and device_id = ?",getonwer(),modle_devices.get(j).getId()+"").count(VoicePinyin.class);
						        			if(mcount==0){
										        DOvoicePY(getonwer(),modle_devices.get(j), null, null, null,null,null );
						        			}
										}
										DataSupport.update(Device.class, values,modle_devices.get(j).getId());
										modle_devices.remove(j);
										break;
									}
								}
			        			if(needtoadd){//添加触发器
			        				Device device=new Device();
			        				device.setDevid(iotDevice.getId());
			        				device.setName(iotDevice.getName());
			        				device.setSortNum(k);
			        				device.setType(iotDevice.getType());
			        				device.setEffective(1);
			        				device.setReadtype(iotDevice.getReadType());
			        				device.setEnable(iotDevice.getUseAble());
			        				device.setLastctl(iotDevice.getLastctl());
			        				device.setController(iController);
			        				device.save();
			        				DOvoicePY(owner,device, null, null, null,null,null );
			        			}
							}
			        		for (int j = modle_devices.size()-1; j >=0; j--) {
								RemoveDevice(modle_devices.get(j));
							}
							controlDevice_index=0;
						}
						else if (importTypes.get(i)==12 && connectDevice_index==0) {//如果解析类型有485串口设备
							// Serial devices (type 12) use the same matching, and here too lastctl
							// is written only when the name changes.
							List<Device> modle_devices=DataSupport.where("controller_id = ? and type=?",iController.getId()+"",importTypes.get(i)+"").find(Device.class);
							for (int j = 0; j < rs485s.size(); j++) {
								IotDevice iotDevice=rs485s.get(j);
								if(iotDevice.getName()==null){
									iotDevice.setName("");
								}
								boolean needtoadd=true;
								for (int k = 0; k < modle_devices.size(); k++) {
									if(modle_devices.get(k).getDevid()==iotDevice.getId()){
										needtoadd=false;
										ContentValues values=new ContentValues();
										values.put("sortNum", j);
										if(!iotDevice.getName().equals(modle_devices.get(k).getName())){
											values.put("name", iotDevice.getName());
											values.put("lastctl", iotDevice.getLastctl());
											modle_devices.get(k).setName(iotDevice.getName());
											DOvoicePY(owner,modle_devices.get(k), null, null, null,null,null);
										}else{
						        			int mcount=DataSupport.where("owner=? and device_id = ?",getonwer(),modle_devices.get(k).getId()+"").count(VoicePinyin.class);
						        			if(mcount==0){
										        DOvoicePY(getonwer(),modle_devices.get(k), null, null, null,null,null);
						        			}
										}
										DataSupport.update(Device.class, values,modle_devices.get(k).getId());
										modle_devices.remove(k);
										break;
									}
								}
								if(needtoadd){
									Device device=new Device();
									device.setDevid(iotDevice.getId());
									device.setName(iotDevice.getName());
									device.setSortNum(j);
									device.setType(iotDevice.getType());
									device.setEffective(1);
									device.setReadtype(iotDevice.getReadType());
									device.setEnable(iotDevice.getUseAble());
									device.setLastctl(iotDevice.getLastctl());
									device.setController(iController);
									device.save();
									// Voice entries for a new serial device are built under the
									// controller-derived owner key.
									DOvoicePY(owner,device, null, null, null,null,null);
								}
							}
							for (int j = modle_devices.size()-1; j >=0; j--) {
					                   RemoveDevice(modle_devices.get(j));
				                    }
							connectDevice_index=0;
						}
					}
			}
	/**
	 * 删除Scene及相应的PresetPoint
	 * @param scene
	 * @return
	 */
	public synchronized static boolean RemoveScene(Scene scene){
		// Returns true only when the scene row itself was deleted.
		boolean removed=false;//默认未删除
		List<PresetPoint> presetpoints=scene.getPresets();//获取该监控面板的预置点列表
		// The loop walks backwards so that removing index k does not shift the items not yet
		// visited.
		for (int k = presetpoints.size()-1; k>=0; k--) {//从后向前遍历相应的点对象，检测是否可以删除
			if(RemovePresetPoint(presetpoints.get(k))){//如果该预置点已删除，则从列表中删除
				// This removes the point only from the in-memory list, whose size decides below
				// whether the scene can go.
				presetpoints.remove(k);//删除客户端点表中的指定的点
			}
		}
		// The scene and its pinyin rows are deleted only if every preset point was deleted.
		// Example: 3 points, one still referenced by a command. Two are deleted, one remains, and
		// the scene is saved with effective=0.
		if(presetpoints.size()==0){//在删除了相应的点之后，检测点表是否为空
			DataSupport.deleteAll(VoicePinyin.class,"owner = ? and scene_id = ?",getonwer(),scene.getId()+"");
			DataSupport.delete(Scene.class, scene.getId());//删除该scene
			removed=true;
		}
		else {
			scene.setEffective(0);
			scene.save();
		}
		return removed;
	}
	/**
	 * 删除PresetPoint，若仍有关联的点操作对象则只标记为无效
	 * @param presetpoint
	 * @return
	 */
	public synchronized static boolean RemovePresetPoint(PresetPoint presetpoint){
		boolean removed=false;//默认未删除
		// A preset point referenced by any PresetPoint_Command is kept with effective=0 and the
		// method returns false; only an unreferenced point is deleted.
		List<PresetPoint_Command> ppcmds=presetpoint.getPreset_cmd();//该点的点操作对象列表
		if(ppcmds.size()>0){//如果该点操作对象大于0
			presetpoint.setEffective(0);
			presetpoint.save();
		}
		else{
			DataSupport.delete(PresetPoint.class, presetpoint.getId());
			removed=true;
		}
		return removed;
	}
	/**
	 * 删除设备控制点
	 * @param device
	 * @return
	 */
	public synchronized static boolean RemoveDevice(Device device){
		boolean removed=false;//默认未删除
		// Same cascade as RemoveScene, with units in place of preset points and unit deletion
		// decided by RemoveUnit.
		List<Unit> units=device.getUnits();//该device的子控制点列表
		for (int k = units.size()-1; k >=0; k--) {//从后向前遍历控制点
			if(RemoveUnit(units.get(k))){//如果当前控制点可以删除，则在列表中删除
				units.remove(k);//删除客户端设备列表中的指定点
			}
		}
		// The device and its pinyin rows are deleted only once no unit remains; otherwise the
		// device stays as effective=0 so the surviving units keep their parent.
		if(units.size()==0){//控制点表为空，则设备可以删除
			DataSupport.deleteAll(VoicePinyin.class,"owner = ? and device_id = ?",getonwer(),device.getId()+"");
			DataSupport.delete(Device.class, device.getId());
			removed=true;
		}
		else {//标记可删
			device.setEffective(0);
			device.save();
		}
		return removed;
	}
	/**
	 * 删除指定控制点数据库对象
	 * @param unit
	 * @return
	 */
	public synchronized static boolean RemoveUnit(Unit unit){
		boolean removed=false;//默认未删除
		List<RelatedUnit> ralatedunits=unit.getRelatedunits();//该控制点的关联控制点列表
		// A unit that still has RelatedUnit entries is kept with effective=0; otherwise its pinyin
		// rows and then the unit row are deleted.
		if(ralatedunits.size()>0){
			unit.setEffective(0);
			unit.save();
		}
		else {
			DataSupport.deleteAll(VoicePinyin.class,"owner = ? and unit_id = ?",getonwer(),unit.getId()+"");
			DataSupport.delete(Unit.class, unit.getId());
			removed=true;
		}
		return removed;
	}
	/**
	 * 删除指令
	 * @param talkWord
	 * @return
	 */
	public synchronized static boolean RemoveTalkWord(TalkWord talkWord){
		// Always returns true. The pinyin rows are deleted by owner and talkword id, and then the
		// TalkWord row is deleted.
		boolean removed=true;
		List<VoicePinyin> voicePinyin=talkWord.getVoicePinyins();//音频列表
		DataSupport.deleteAll(VoicePinyin.class,"owner = ? and talkword_id = ?",getonwer(),talkWord.getId()+"");//删除该指令的拼音数据
		DataSupport.delete(TalkWord.class, talkWord.getId());
		return removed;
	}
	/**
	 * 移除控制器
	 * @param iController
	 */
	public synchronized static void removeController(Controller iController){
		// Scenes and devices go through the cascading Remove methods, so some may survive as
		// effective=0 rows. Messages are deleted one by one, and MsgMark rows only when the
		// controller has a user; the controller row is deleted last.
		List<Scene> scenes=iController.getScenes();//监控面板列表
		List<Device> devices=iController.getDevices();//控制点列表
		List<SecurityMessages> Msgs=iController.getMessages();//消息列表
		for (int j = 0; j < scenes.size(); j++) {
			RemoveScene(scenes.get(j));
		}
		for (int j = 0; j < devices.size(); j++) {
			RemoveDevice(devices.get(j));
		}
		for (int j = 0; j < Msgs.size(); j++) {
			DataSupport.delete(SecurityMessages.class,Msgs.get(j).getId());
		}
		if(iController.getUser()!=null)
			DataSupport.deleteAll(MsgMark.class,"username=? and mjid=?",iController.getUser().getUsername(),iController.getJid());
		DataSupport.delete(Controller.class, iController.getId());//删除控制器
	}
	/**
	 * Each non-null argument is handled on its own; callers here pass exactly one. For each
	 * entity, existing pinyin rows for the owner are deleted, new ones are built from the entity's
	 * name (ordername for a Command), linked to the entity and saved.
	 */
	public synchronized static void DOvoicePY(String owner,Device device,Scene scene,Unit unit,CameraCommand cc,PresetPoint point,Command command){
		if(device!=null){
			// Deleting first keeps repeated renames from piling up stale voice entries. If
			// getVoicePinyins returns null, the entity ends up with no voice rows at all.
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and device_id=?",owner,device.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(device.getName(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setDevice(device);
					voicePinyins.get(i).save();
				}
			}
		}
		if(scene!=null){
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and scene_id=?",owner,scene.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(scene.getName(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setScene(scene);
					voicePinyins.get(i).save();
				}
			}
		}
		if(unit!=null){
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and unit_id=?",owner,unit.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(unit.getName(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setUnit(unit);
					voicePinyins.get(i).save();
				}
			}
		}
		if(cc!=null){
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and cameraCommand_id=?",owner,cc.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(cc.getName(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setCameraCommand(cc);
					voicePinyins.get(i).save();
				}
			}
		}
		if(point!=null){
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and presetpoint_id=?",owner,point.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(point.getName(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setPreset(point);
					voicePinyins.get(i).save();
				}
			}
		}
		if(command!=null){
			DataSupport.deleteAll(VoicePinyin.class,"owner= ? and command_id=?",owner,command.getId()+"");
			ArrayList<VoicePinyin> voicePinyins=ChineseLetter.getVoicePinyins(command.getOrdername(),owner);
			if(voicePinyins!=null){
				for (int i = 0; i <voicePinyins.size();i++) {
					voicePinyins.get(i).setCommand(command);
					voicePinyins.get(i).save();
				}
			}
		}
	}
    public static void UpdateDeviceControl(IotDevice iotDevice,String extra,Context context){
		// control is the device's child description and may be null, in which case only the root
		// device row is updated.
		IIotDeviceControl control=iotDevice.getDeviceControl();//获取设备的子节点
		// The current controller is resolved through AppInfo rather than passed in, so AppInfo
		// must point at an existing user and controller.
		Controller iController=getcontroller();//从本地数据库中获取当前控制器
		List<Device> device_list=DataSupport.where("controller_id=? and devid=? and type = ?", iController.getId()+"",iotDevice.getId()+"",iotDevice.getType()+"").find(Device.class);//从本地数据库中查找相同id和type的控制点，当然实际上只会找到一个
		Device device=null;//定义控制点对象
		List<Unit> units=null;//定义子控制点对象
		// When no local row exists, device stays null and units starts as an empty list further
		// down, so every reported child is treated as new.
		if(device_list.size()>0){//如果从本地数据库中有这个控制点
			 device=device_list.get(0);
			 ContentValues values=new ContentValues();
			 // Flag column getunitinfo is set to 1 together with enable and lastctl on every call
			 // for a known device.
			 values.put("getunitinfo", 1);//更新根控制点的属性
			 values.put("enable", iotDevice.getUseAble());
			 values.put("lastctl", iotDevice.getLastctl());
			 // There are four name cases: both set but different means a rename; local null and
			 // remote set means the name is adopted; local set and remote null means it is blanked
			 // to ""; when both are null nothing is written.
			 if(device.getName()!=null&&iotDevice.getName()!=null){//如果本地的控制点的描述不为空，并且从服务器获取到额控制点的描述不为空
				 if(!device.getName().equals(iotDevice.getName())){//如果本地设备的描述和服务器上获取到的控制点的描述不同，则更新
					 values.put("name", iotDevice.getName());
					 device.setName(iotDevice.getName());
				     DOvoicePY(getonwer(),device, null, null, null, null,null);
				 }else{
        			int mcount=DataSupport.where("owner=? and device_id = ?",getonwer(),device.getId()+"").count(VoicePinyin.class);
        			if(mcount==0){
						DOvoicePY(getonwer(),device, null, null, null,null,null);
        			}
				 }
			 }else if(device.getName()==null&&iotDevice.getName()!=null){
				 values.put("name", iotDevice.getName());
				 device.setName(iotDevice.getName());
				 DOvoicePY(getonwer(),device, null, null, null,null,null);
			 }else if(device.getName()!=null&&iotDevice.getName()==null){
				 values.put("name", "");
				 device.setName("");
				 DOvoicePY(getonwer(),device, null, null, null,null,null);
			 }
			 if(control!=null)
				if(control.getElementName().equals("rs485device")){
					IotRS485DeviceControl deviceControl485=(IotRS485DeviceControl) control;
					values.put("rs485_id", deviceControl485.getDeviceId());
				}
			 DataSupport.update(Device.class, values,device.getId());//更新该控制点的子节点
			 units=device.getUnits();//获取该控制点的所有子控制点
		}
		if(control!=null){//如果该设备控制点有子节点
			String IName=control.getElementName();//获取到当前设备的节点名称
			if(units==null)units=new ArrayList<Unit>();//如果该控制点为空，则new一个空的列表
			// Serial addresses are matched to units by address data against unit mid. Each match
			// refreshes sortNum, cur_value, unitvalue, type and readtype.
			if(IName.equals("rs485device")){//如果子节点为rs485device
				IotRS485DeviceControl deviceControl485=(IotRS485DeviceControl) control;
				List<IotDeviceAddress> addressDatas=deviceControl485.getDeviceAddressesList();
				for (int i = 0; i < addressDatas.size(); i++) {//遍历设备地址列表
					boolean needtoadd=true;//是否需要添加
					IotDeviceAddress devaddress=addressDatas.get(i);
					for (int j = 0; j <units.size(); j++) {//遍历原本地的控制点列表是否都包括在返回的控制点列表中
						if(devaddress.getData()==units.get(j).getMid()){
							needtoadd=false;
							ContentValues values=new ContentValues();
							values.put("sortNum", i);
							values.put("cur_value", devaddress.getCurValue());
							values.put("unitvalue", devaddress.getUnit());
							// Address names are compared directly, so each reported address is
							// expected to carry a non-null name.
							if(!devaddress.getName().equals(units.get(j).getName())){
							    values.put("name", devaddress.getName());
							    units.get(j).setName(devaddress.getName());
							    DOvoicePY(getonwer(),null, null, units.get(j), null,null,null);//处理控制点声音库
							}else{
							    int mcount=DataSupport.where("owner=? and unit_id = ?",getonwer(),units.get(j).getId()+"").count(VoicePinyin.class);//如果声音库中没有该子节点转换来的数据，则转换到声音库
							    if(mcount==0){
							    	DOvoicePY(getonwer(),null, null, units.get(j), null,null,null);//处理控制点声音库
							    }
							}
							values.put("type", devaddress.getType());
							values.put("readtype", devaddress.getReadtype());
							DataSupport.update(Unit.class, values, units.get(j).getId());
							// Matched units leave the list; after the loop the list holds only
							// units the controller did not report.
							units.remove(j);
							break;
						}
					}
					if(needtoadd){
						System.out.println("addunit");
						Unit unit=new Unit();
						unit.setMid(devaddress.getData());
						unit.setName(devaddress.getName());
						unit.setSortNum(i);
						unit.setType(devaddress.getType());
						unit.setEffective(1);
						unit.setReadtype(devaddress.getReadtype());
						// The new unit is attached to the root device found above, which is null
						// when that device has no local row.
						unit.setDevice(device);//单个控制点的父节点为控制点
						unit.setCur_value(devaddress.getCurValue());
						unit.setUnitvalue(devaddress.getUnit());
						unit.save();
						DOvoicePY(getonwer(),null, null, unit, null,null,null);//处理控制点声音库
					}
				}
				// With extra "single" the method returns before the removal loop, so unreported
				// units survive. Example: local units with mids [1,2] and reported [1]: unit 1 is
				// updated, and unit 2 stays.
				if(extra!=null&&extra.equals("single"))return;//如果是用于检测并分辨子设备类型使用的话，在上面将跟控制点没有差异的子节点更新后就应该退出了
				for (int j = units.size()-1; j >=0; j--) {//追查哪些控制点本地有而从服务器上获取的实时更新的数据没有
					RemoveUnit(units.get(j));//在数据库中删除指定控制点数据库对象
				}
			}else if(IName.equals("rfremote")){//如果是射频遥控器
				IotRFRemoteControl rfremote=(IotRFRemoteControl) control;
				List<IotRemoteButton> buttons=rfremote.getButtonList();//获取到遥控按钮列表
				for (int i = 0; i < buttons.size(); i++) {
					boolean needtoadd=true;
					IotRemoteButton button=buttons.get(i);//获取到控制按钮列表实例
					for (int j = 0; j < units.size(); j++) {
						// A button code is parsed as an integer to compare with mid; a non-numeric
						// code throws NumberFormatException and aborts the whole update.
						if(Integer.parseInt(button.getCode())==units.get(j).getMid()){
							needtoadd=false;
							ContentValues values=new ContentValues();
							values.put("sortNum", i);
							if(!button.getName().equals(units.get(j).getName())){
								values.put("name", button.getName());
								units.get(j).setName(button.getName());
							    DOvoicePY(getonwer(),null, null, units.get(j), null,null,null);//处理控制点声音库
							}else{
							    int mcount=DataSupport.where("owner=? and unit_id = ?",getonwer(),units.get(j).getId()+"").count(VoicePinyin.class);
							    if(mcount==0){
							    	DOvoicePY(getonwer(),null, null, units.get(j), null,null,null);//处理控制点声音库
							    }
							}
							// An existing unit whose type is still 0 is given type 504, the same
							// type new buttons receive below.
							if(units.get(j).getType()==0)values.put("type","504");
							DataSupport.update(Unit.class, values, units.get(j).getId());
							units.remove(j);
							break;
						}
					}
					if(needtoadd){//需要添加新的控制点
						Unit unit=new Unit();
						unit.setMid(Integer.parseInt(button.getCode()));
						unit.setName(button.getName());
						unit.setType(504);
						unit.setExtype(button.getExtype());
						unit.setSortNum(i);
						unit.setEffective(1);
						unit.setDevice(device);
						unit.save();
						DOvoicePY(getonwer(),null, null, unit, null,null,null);//处理控制点声音库
					}
				}
				// Unreported buttons are always removed here; the "single" shortcut applies only
				// to serial devices.
				for (int j = units.size()-1; j >=0; j--) {
					RemoveUnit(units.get(j));
				}
			}else if (IName.equals("camera")) {
				IotCameraControl cameraControl=(IotCameraControl) control;
				// Camera settings are stored on the matching Scene row; with no such scene nothing
				// is written and no camera commands are created.
				List<Scene> scenes=DataSupport.where("controller_id=? and mid=? and type = ?", iController.getId()+"",iotDevice.getId()+"",iotDevice.getType()+"").find(Scene.class);
				if(scenes.size()>0){
					// ptz, parkaction and track default to -1 when their element is absent; the
					// others default to 0. Example: a parkaction element whose enable is neither 1
					// nor 0 leaves parkaction at -1.
					int ptz=-1;
					int angvalue=0;
					int parkaction=-1;
					int record=0;
					int focal=0;
					int talk=0;
					int track=-1;
					int ptzsel=0;
					if(cameraControl.getPtz()!=null){
						ptz=1;
						angvalue=cameraControl.getPtz().getAng();
					}
					if(cameraControl.getParkaction()!=null){
						if(cameraControl.getParkaction().getEnable()==1)parkaction=1;
						else if (cameraControl.getParkaction().getEnable()==0) {
							parkaction=0;
						}
					}
					if(cameraControl.getRecord())record=1;
					if(cameraControl.getFocal()!=null)focal=1;
					if(cameraControl.getTalk())talk=1;
					if(cameraControl.getTrack()!=null){
						// When a track element is present, its boolean enable always yields 1 or
						// 0.
						if(cameraControl.getTrack().getEnable())track=1;
						else if (!cameraControl.getTrack().getEnable()) {
							track=0;
						}
					}
					if(cameraControl.getPtzsel()!=null)ptzsel=1;
					Scene scene=scenes.get(0);
					// The camera command rows are synced first; they depend only on which controls
					// are present, not on the values written below.
					UpdateCameraCommand(scene, cameraControl, context);
				    ContentValues values=new ContentValues();
				    values.put("camera_url", cameraControl.getUrl());
				    values.put("camera_state", cameraControl.getState());
				    values.put("camera_bufferme", cameraControl.getBuffertime());
				    values.put("camera_sound", cameraControl.getSoundval());
				    values.put("camera_ptz", ptz);
				    values.put("camera_sound", cameraControl.getSoundval());
				    values.put("camera_parkaction", parkaction);
				    values.put("camera_ptzsel", ptzsel);
				    values.put("camera_record", record);
				    values.put("camera_state", cameraControl.getState());
				    values.put("camera_talk", talk);
				    values.put("camera_track", track);
				    values.put("camera_focal", focal);
				    values.put("ptz_ang", angvalue);
				    DataSupport.update(Scene.class, values,scene.getId());
				}
			}
		}
	}
	/**
	 * 更新场景的关联设备
	 * @param sceneinfo
	 * @param iRelation
	 */
    public synchronized static void UpdateRelation(String sceneinfo,IotRelation iRelation){
		// sceneinfo must have at least three "-" separated parts: part 1 is the scene type and
		// part 2 its mid. Example: "a-7-12" gives type "7" and mid "12".
		Controller iController=getcontroller();
		List<Device> devices=iController.getDevices();
		String[] infoString=sceneinfo.split("-");
		List<Scene> scenes=DataSupport.where("type = ? and mid = ? and controller_id=?",infoString[1],infoString[2],iController.getId()+"").find(Scene.class);
		Scene scene=null;
		if(scenes.size()>0){
			scene=scenes.get(0);
		    ContentValues values=new ContentValues();
		    // The scene is flagged with getunitinfo=1 whenever a relation update arrives for it.
		    values.put("getunitinfo", 1);
		    DataSupport.update(Scene.class, values, scene.getId());
		}
		if(scene==null)return;
		List<Integer> relations=new ArrayList<>();
		// Reads the device ids already linked to this scene, in sortNum order; this is the same
		// query getRelationDeviceIDs runs.
		Cursor cursor=DataSupport.findBySQL("select * from RelatedDevice where scene_id=='" + scene.getId() + "' order by sortNum asc");
        cursor.moveToFirst();
        // The count guard is needed because the do-while reads the first row unconditionally.
        if(cursor.getCount()>0){
                int deviceid=cursor.getColumnIndex("device_id");
                do{
                    int ID=Integer.parseInt(cursor.getString(deviceid));
                    relations.add(ID);
                }while(cursor.moveToNext());
        }
        cursor.close();
		List<Device> relateddev=new ArrayList<>();
		// Remote related devices are mapped to local Device rows by both devid and type; a remote
		// device with no local row is skipped.
		for (int i = 0; i < iRelation.child().devices().size(); i++) {
			for (int j = 0; j < devices.size(); j++) {
				if(iRelation.child().devices().get(i).getId()==devices.get(j).getDevid()&&iRelation.child().devices().get(i).getType()==devices.get(j).getType()){
					relateddev.add(devices.get(j));
					break;
				}
			}
		}
		for (int i = 0; i < relateddev.size(); i++) {
			boolean needtoadd=true;
			Device device=relateddev.get(i);
			for (int j = 0; j < relations.size(); j++) {
				// relations holds local Device row ids, so a match compares row ids; a match
				// updates the link's sortNum and removes the id from the list.
				if(relateddev.get(i).getId()==relations.get(j)){
					needtoadd=false;
					ContentValues values=new ContentValues();
					values.put("sortNum",i);
					DataSupport.updateAll(RelatedDevice.class, values, "scene_id=? and device_id=?",scene.getId()+"",relateddev.get(i).getId()+"");
					relations.remove(j);
					break;
				}
			}
			// A device not linked yet gets a new RelatedDevice row with its position as sortNum
			// and effective=1.
			if(needtoadd){
				RelatedDevice iDevice=new RelatedDevice();
				iDevice.setSortNum(i);
				iDevice.setEffective(1);
				iDevice.setDevice(device);
				iDevice.setScene(scene);
				iDevice.save();
			}
		}
		// Ids still in the list were linked locally but are absent from the new relation, so their
		// link rows are deleted.
		for (int i = relations.size()-1; i>=0; i--) {
			Device device=DataSupport.find(Device.class, relations.get(i));
			RemoveRelation(device, scene);
		}
	}
	/**
	 * 删除关联设备
	 * @param device
	 * @param scene
	 */
    public synchronized static void RemoveRelation(Device device,Scene scene){
		// Deletes only the link rows between this device and scene; both entities stay.
		DataSupport.deleteAll(RelatedDevice.class, "device_id = ? and scene_id = ?",device.getId()+"",scene.getId()+"");
	}

	/**
	 * 更新场景的预置点
	 * @param sceneinfo
	 * @param iPresetMain
	 */
    public synchronized static void UpdatePresetPoint(String sceneinfo,IotPresetMain iPresetMain){
		Controller iController=getcontroller();
		// Same sceneinfo layout as UpdateRelation: part 1 is the type and part 2 the scene mid.
		String[] infoString=sceneinfo.split("-");
		String type=infoString[1];
		String id=infoString[2];
		List<Scene> scenes=DataSupport.where("type = ? and mid = ? and controller_id = ?",type,id,iController.getId()+"").find(Scene.class);
		Scene scene=null;
		List<PresetPoint> presetpoints=null;
		if(scenes.size()>0){
			scene=scenes.get(0);
		    ContentValues values=new ContentValues();
		    // The scene is flagged with getpresetpointinfo=1 before any preset processing.
		    values.put("getpresetpointinfo", 1);
		    DataSupport.update(Scene.class, values, scene.getId());
		    presetpoints=scene.getPresets();
		}
		if(scene==null)return;
		// The "del" method handles only the first preset in the message: it removes the matching
		// local point, if any, and returns without touching the other points.
		if(iPresetMain.getMethod()!=null&&iPresetMain.getMethod().equals("del")){
			IotPreset iPreset=iPresetMain.child().presets().get(0);
			for (int i = 0; i < presetpoints.size(); i++) {
				if(iPreset.getId()==presetpoints.get(i).getMid()){
					RemovePresetPoint(presetpoints.get(i));
					return;
				}
			}
			return;
		}
		int precount=0;
		// Return code -7 or a missing child means no incoming presets. With a null method, every
		// local point then reaches RemovePresetPoint below.
		if(iPresetMain.getRetcode()!=-7&&iPresetMain.child()!=null)precount=iPresetMain.child().presets().size();
		for (int i = 0; i < precount; i++) {
			boolean needtoadd=true;
			IotPreset iPreset=iPresetMain.child().presets().get(i);
			for (int j = 0; j <presetpoints.size(); j++) {
				if(iPreset.getId()==presetpoints.get(j).getMid()){
					needtoadd=false;
					ContentValues values=new ContentValues();
					values.put("sortNum", i);
					// A null incoming name becomes "" so the comparison cannot throw; the same
					// normalised name is used for new points.
					if(iPreset.getName()==null)iPreset.setName("");
					if(!iPreset.getName().equals(presetpoints.get(j).getName())){
		    			values.put("name", iPreset.getName());
		    			presetpoints.get(j).setName(iPreset.getName());
					    DOvoicePY(getonwer(),null, null, null, null,presetpoints.get(j),null);
					}else{
		    			int mcount=DataSupport.where("owner=? and presetpoint_id = ?",getonwer(),presetpoints.get(j).getId()+"").count(VoicePinyin.class);
		    			if(mcount==0){
					        DOvoicePY(getonwer(),null, null, null, null,presetpoints.get(j),null);
		    			}
					}
					DataSupport.update(PresetPoint.class, values, presetpoints.get(j).getId());
					presetpoints.remove(j);
				}
			}
			// A new preset point starts effective=1 with its position as sortNum; its voice
			// entries are built right after it is saved.
			if(needtoadd){
				PresetPoint presetPoint=new PresetPoint();
				presetPoint.setScene(scene);
				presetPoint.setName(iPreset.getName());
				presetPoint.setMid(iPreset.getId());
				presetPoint.setEffective(1);
				presetPoint.setSortNum(i);
				presetPoint.save();
				DOvoicePY(getonwer(),null, null, null, null,presetPoint,null);
			}
		}
		// Stale points are removed only when no method is given; for any other non-"del" method,
		// unreported points are left in place.
		if(iPresetMain.getMethod()==null){
			for (int i = 0; i < presetpoints.size(); i++) {
				RemovePresetPoint(presetpoints.get(i));
			}
		}
	}
    private static void UpdateCameraCommand(Scene scene,IotCameraControl control,Context context){
    	// PTZ commands (type 1) are created only when the scene has none, one per name in
    	// ptz_array, pairing names with the operation codes by index. That array must not be
    	// longer than the eight codes. When the PTZ element is absent, all type 1 commands are
    	// deleted.
    	if(control.getPtz()!=null){
		    String[] ptz_names=context.getResources().getStringArray(R.array.ptz_array);
		    Integer[] ptz_orders=new Integer[]{1,2,6,3,-1,-2,-6,-3};
		    List<CameraCommand> cameracmds=DataSupport.where("scene_id=? and type=?",scene.getId()+"",1+"").find(CameraCommand.class);
		    if(cameracmds.size()<=0){
			    for (int i = 0; i < ptz_names.length; i++) {
					CameraCommand cc=new CameraCommand();
					cc.setName(ptz_names[i]);
					cc.setOperation(ptz_orders[i]);
					cc.setType(1);
					cc.setScene(scene);
					cc.save();
					DOvoicePY(getonwer(),null, null, null, cc,null,null);
    			}
		    }
    	}else{
    		DataSupport.deleteAll(CameraCommand.class, "scene_id=? and type=?", scene.getId()+"",1+"");
    	}
    	if(control.getFocal()!=null){
		    // Focal commands (type 2) pair focal_array names with the four codes by index and are
		    // created only when none exist; this array must not be longer than those four codes.
		    String[] focal_names=context.getResources().getStringArray(R.array.focal_array);
		    Integer[] focal_orders=new Integer[]{11,12,-11,-12};
		    List<CameraCommand> cameracmds=DataSupport.where("scene_id=? and type=?",scene.getId()+"",2+"").find(CameraCommand.class);
		    if(cameracmds.size()<=0){
			    for (int i = 0; i < focal_names.length; i++) {
					CameraCommand cc=new CameraCommand();
					cc.setName(focal_names[i]);
					cc.setOperation(focal_orders[i]);
					cc.setType(2);
					cc.setScene(scene);
					cc.save();
					DOvoicePY(getonwer(),null, null, null, cc,null,null);
				}
		    }
    	}
	}
	public static Controller getcontroller(){
		// Resolves the current controller from the first AppInfo row: the user by username, then
		// the controller by user id and jid, with a null jid matched as "". Returns null when
		// either lookup finds nothing.
		AppInfo appInfo=DataSupport.findFirst(AppInfo.class);
		List<User> users=DataSupport.where("username=?", appInfo.getUsername()).find(User.class);
		String jid=appInfo.getJid();
		if(jid==null)jid="";
		if(users.size()>0){
			List<Controller> controllers=DataSupport.where("user_id = ? AND jid = ?", String.valueOf(users.get(0).getId()),jid).find(Controller.class);
			if(controllers.size()>0)
				return controllers.get(0);
		}
		return null;
	}
	public synchronized static void updateVobjs(IotVobjmgr vobjmgr,Controller ctler){
		if(vobjmgr==null)return;
		// Owner key built from the given controller, in the same username_jid form getonwer()
		// produces.
		final String owner=ctler.getUser().getUsername()+"_"+ctler.getJid();
		List<IotVobj> iotVobjs=vobjmgr.getVobjlist().getVobjs();
		// Virtual objects are stored as Scene rows of type 8001 and matched on both mid and type.
		List<Scene> modle_vobjs=DataSupport.where("controller_id = ? and type=?",ctler.getId()+"",8001+"").find(Scene.class);
		for (int k = 0; k < iotVobjs.size(); k++) {
		    IotVobj iotVobj=iotVobjs.get(k);
			boolean needtoadd=true;
			for (int j = 0; j < modle_vobjs.size(); j++) {
				if(modle_vobjs.get(j).getMid()==iotVobj.getId()&&modle_vobjs.get(j).getType()==iotVobj.getType()){
					needtoadd=false;
					ContentValues values=new ContentValues();
					values.put("sortNum", k);
					// The incoming name is compared directly, so each virtual object is expected
					// to carry a non-null name.
					if(!iotVobj.getNm().equals(modle_vobjs.get(j).getName())){
						values.put("name", iotVobj.getNm());
						modle_vobjs.get(j).setName(iotVobj.getNm());
					}
					DataSupport.update(Scene.class, values, modle_vobjs.get(j).getId());
					// Unlike updateDevices, voice entries are rebuilt for every matched object,
					// renamed or not.
					DOvoicePY(owner,null, modle_vobjs.get(j), null, null,null,null);
					modle_vobjs.remove(j);
					break;
				}
			}
			if(needtoadd){
				Scene scene=new Scene();
				scene.setMid(iotVobj.getId());
				scene.setName(iotVobj.getNm());
				scene.setSortNum(k);
				scene.setType(iotVobj.getType());
				scene.setEffective(1);
				scene.setEnable(iotVobj.getEn());
				scene.setController(ctler);
				// saveThrows fails with an exception instead of returning false, so a failed
				// insert aborts the rest of the sync.
				scene.saveThrows();
				DOvoicePY(owner,null, scene, null, null,null,null);
			}
		}
		for (int i = modle_vobjs.size()-1; i >=0; i--) {
		    RemoveScene(modle_vobjs.get(i));
		}
		return;
	}
	public static String getonwer(){
		// Builds the owner key from the first AppInfo row; a null jid is concatenated as the text
		// "null", unlike getcontroller, which turns it into "".
		AppInfo appInfo=DataSupport.findFirst(AppInfo.class);
		return appInfo.getUsername()+"_"+appInfo.getJid();
	}
	public static String getUserName(){
		AppInfo appInfo=DataSupport.findFirst(AppInfo.class);
		return appInfo.getUsername();
	}
	public synchronized static void RemoveAccount(String username){
		// Only the first user with this name is processed. Each of its controllers has its scenes,
		// devices, messages and MsgMark rows removed, and then the User row is deleted.
		List<User> users=DataSupport.where("username=?", username).find(User.class);
		User user=null;
		if(users.size()>0){
			user=users.get(0);
			List<Controller> controllers=user.getControllers();
			for (int j = 0; j < controllers.size(); j++) {
				List<Scene> scenes=controllers.get(j).getScenes();
				List<Device> devices=controllers.get(j).getDevices();
				List<SecurityMessages> Msgs=controllers.get(j).getMessages();
				for (int i = 0; i < scenes.size(); i++) {
					RemoveScene(scenes.get(i));
				}
				for (int i = 0; i < devices.size(); i++) {
					RemoveDevice(devices.get(i));
				}
				for (int i = 0; i < Msgs.size(); i++) {
					DataSupport.delete(SecurityMessages.class,Msgs.get(i).getId());
				}
				// MsgMark rows are matched by the given username and each controller's jid.
				DataSupport.deleteAll(MsgMark.class,"username=? and mjid=?",username,controllers.get(j).getJid());
			}
		}
		if(user!=null)
		DataSupport.delete(User.class, user.getId());
	}
	public static List<Integer> getRelationDeviceIDs(Scene scene){
		// Returns the linked Device row ids for the scene in sortNum order, or an empty list when
		// it has none; device_id is read as text and parsed.
		List<Integer> relationIDs=new ArrayList<>();
		Cursor cursor=DataSupport.findBySQL("select * from RelatedDevice where scene_id=='" + scene.getId() + "' order by sortNum asc");
        cursor.moveToFirst();
        // The count guard matters because the do-while reads the current row before checking
        // moveToNext.
        if(cursor.getCount()>0){
                int deviceid=cursor.getColumnIndex("device_id");
                do{
                	int ID=Integer.parseInt(cursor.getString(deviceid));
                	relationIDs.add(ID);
                }while(cursor.moveToNext());
        }
        cursor.close();
        return relationIDs;
	}
	
	/**
	 * 根据数据更新联动设备
	 * @param rules
	 * @param iController
	 */
	public static void updateLink(List<IotRule> rules,Controller iController){
		// Linkage rules are stored as Device rows of type 8003 and matched on devid against the
		// rule id. Unlike the other syncs, no voice entries are generated here.
		List<Device> devices=DataSupport.where("controller_id = ? and type = ?", iController.getId()+"",8003+"").find(Device.class);
		for (int k = 0; k < rules.size(); k++) {
		    IotRule rule=rules.get(k);
			boolean needtoadd=true;
			for (int j = 0; j < devices.size(); j++) {
				if(devices.get(j).getDevid()==rule.getId()){
					needtoadd=false;
					ContentValues values=new ContentValues();
					values.put("sortNum", k);
					// Rule names are compared directly, so each rule is expected to carry a
					// non-null name; enable is copied only when a rule is first added.
					if(!rule.getName().equals(devices.get(j).getName())){
						values.put("name", rule.getName());
						devices.get(j).setName(rule.getName());
					}
					DataSupport.update(Device.class, values, devices.get(j).getId());
					devices.remove(j);
					break;
				}
			}
			if(needtoadd){
				Device device=new Device();
				device.setDevid(rule.getId());
				device.setName(rule.getName());
				device.setSortNum(k);
				device.setType(8003);
				device.setEffective(1);
				device.setEnable(rule.getEnable());
				device.setController(iController);
				device.save();
			}
		}
		// Rules no longer reported go through RemoveDevice, which deletes them unless they still
		// own units.
		for (int i = devices.size()-1; i >=0; i--) {
			RemoveDevice(devices.get(i));
		}
	}

	/**
	 * 根据数据更新DEFAULTDEVICE
	 * @param preCfg
	 * @param iController
	 */
	public static void updateDefaultDevice(IotPreCfg preCfg,Controller iController){
		// A null config or controller makes this a no-op; every matched row below gets
		// defaultdevice=1.
		if(preCfg==null||iController==null)return;
		IotPreCfgObjectList iotPreCfgObjectList=preCfg.getObjectList();
		if(iotPreCfgObjectList!=null){
			List<IotPreCfgObj> objs=iotPreCfgObjectList.getObjs();
			for (int i = 0; i < objs.size(); i++) {
				IotPreCfgObj iotPreCfgObj=objs.get(i);
				ContentValues values=new ContentValues();
				values.put("defaultdevice", 1);
				// An object without an aid describes a whole device. Types 7 and 8001 are kept as
				// Scene rows keyed by mid, and every other type as a Device row keyed by devid.
				if(iotPreCfgObj.getAid()==null){//对设备没有单元，所以描述的是设备
					if(iotPreCfgObj.getDtp()==7||iotPreCfgObj.getDtp()==8001){
						int count=DataSupport.where("controller_id = ? and type = ? and mid = ?",iController.getId()+"",iotPreCfgObj.getDtp()+"",iotPreCfgObj.getDid()+"").count(Scene.class);
						if(count==0){
							// A missing default scene is recreated with only type, mid, controller
							// and the default flag; name, sortNum and effective keep their
							// defaults.
							Scene scene=new Scene();//重新添加默认场景
							scene.setType(iotPreCfgObj.getDtp());//添加场景类型
							scene.setMid(iotPreCfgObj.getDid());//添加场景id
							scene.setController(iController);//添加默认控制器
							scene.setDefaultDevice(1);//添加默认标准
							scene.save();//保存场景
						}else{
							//更新
							DataSupport.updateAll(Scene.class, values,  "controller_id = ? and type = ? and mid = ?",iController.getId()+"",iotPreCfgObj.getDtp()+"",iotPreCfgObj.getDid()+"");
						}
					}else{
						int count=DataSupport.where("controller_id = ? and type = ? and devid = ?",iController.getId()+"",iotPreCfgObj.getDtp()+"",iotPreCfgObj.getDid()+"").count(Device.class);
						if(count==0){
							Device device=new Device();
							device.setType(iotPreCfgObj.getDtp());
							device.setDevid(iotPreCfgObj.getDid());
							device.setController(iController);
							device.setDefaultDevice(1);
							device.save();
						}else{
							DataSupport.updateAll(Device.class, values,  "controller_id = ? and type = ? and devid = ?",iController.getId()+"",iotPreCfgObj.getDtp()+"",iotPreCfgObj.getDid()+"");
						}
					}
				}else{
					// An object with an aid describes a unit. Its parent Device is found or
					// created first, and then a Unit whose mid is the aid. Example: dtp 8, did 3,
					// aid 2 gives a device with devid 3 holding a unit with mid 2.
					List<Device> devices=DataSupport.where("controller_id = ? and type = ? and devid = ?",iController.getId()+"",iotPreCfgObj.getDtp()+"",iotPreCfgObj.getDid()+"").find(Device.class);
					if(devices.size()==0){
						Device device=new Device();
						device.setType(iotPreCfgObj.getDtp());
						device.setDevid(iotPreCfgObj.getDid());
						device.setController(iController);
						device.setDefaultDevice(1);
						device.save();
						// The newly saved device is added to the list so devices.get(0) below
						// refers to it.
						devices.add(device);
					}else{
						// An existing device is saved only when its default flag actually changes.
						if(devices.get(0).getDefaultDevice()==0){
							devices.get(0).setDefaultDevice(1);
							devices.get(0).save();
						}
					}
					// The unit lookup uses the local device row id, so units of the same mid under
					// other devices are not affected.
					int unitcount=DataSupport.where("device_id = ? and mid = ? ", devices.get(0).getId()+"",iotPreCfgObj.getAid()+"").count(Unit.class);
					if(unitcount==0){
						Unit unit=new Unit();
						unit.setMid(Integer.valueOf(iotPreCfgObj.getAid()));
						unit.setDevice(devices.get(0));
						unit.setDefaultDevice(1);
						unit.setEffective(1);
						unit.save();
					}else{
						DataSupport.updateAll(Unit.class, values, "device_id = ? and mid = ?", devices.get(0).getId()+"",iotPreCfgObj.getAid()+"");
					}
				}
			}
		}
	}
}
