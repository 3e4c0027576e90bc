/*
 * Holds one menu entry: its position, its title and icon resource ids, and the class to open for
 * it, all fixed at construction.
 */
package cn.fennenia.iot.system;

public class MenuItem {
	private int resTitle;
	private int index;
	private int resIcon;
	private Class<?> _view;	
	public MenuItem(int idx, int titleRes, int iconRes, Class<?> view){
		this.index = idx;
		this.resTitle = titleRes;
		this.resIcon = iconRes;
		this._view = view;
	}
	public int getIndex(){
		return index;
	}
	public int getTitle(){
		return resTitle;
	}
	public int getIcon() {
		return resIcon;
	}

	public Class<?> getView() {
		return _view;
		
	}
}
