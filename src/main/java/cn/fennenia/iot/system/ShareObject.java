/*
 * Shared list that passes objects between callers by index: queue appends an object and returns
 * its slot, and dequeue returns that object and empties the slot. The list never shrinks, so
 * earlier indices stay valid.
 */
package cn.fennenia.iot.system;

import java.util.ArrayList;
import java.util.List;

public class ShareObject {
	
	private static ShareObject _instance = null;
	private List<Object> _objectList = new ArrayList<Object>();
	
	public static ShareObject getInstance() {
		if(_instance == null) {
			_instance = new ShareObject();
		}
		return _instance;
	}
	
	public int queue(Object obj) 
	{
		_objectList.add(obj);
		return (_objectList.size()-1);
	}
	
	public Object dequeue(int index) {	
		Object obj=null;
		if(_objectList != null) {
			obj= _objectList.get(index);
			_objectList.set(index, null);
		}
		return obj;
	}
}
