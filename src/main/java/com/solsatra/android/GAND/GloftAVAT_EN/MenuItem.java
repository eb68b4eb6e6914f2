/*
 * Menu entry with a label, group, priority and public index. Two entries are equal only with
 * matching group and priority and the same non-null label object; index is ignored.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class MenuItem{
	private int priority,group;
	private String label;
	public int index;
	public String getLabel() {
		return label;
	}
	@Override
	public boolean equals(Object arg0) {
		if(arg0 == null || !(arg0 instanceof MenuItem))
			return false;
		MenuItem m = (MenuItem)arg0;
		if(m.group == group && m.priority == this.priority && m.label != null && m.label == this.label){
			return true;
		}
		return false;
	}

}
