/*
 * Holds an on/off run flag for subclasses to read and set, stored in a volatile Boolean changed
 * through a static field updater.
 */
package top.selneto.box.util;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import top.selneto.box.statics.XStaticBaseType;

/**
 * <p>
 *     设定运行状态, 仅仅抽象, 扩展类需要判定
 *     一个循环抽象工具的示例
 * </p>
 **/
public class XRunStateManager{
	private final static AtomicReferenceFieldUpdater<XRunStateManager, Boolean>
	stateUpdater = AtomicReferenceFieldUpdater.newUpdater(XRunStateManager.class, Boolean.class, "state");





	/**
	 * Starts false; the updater needs this exact field name and volatile type.
	 */
	protected volatile Boolean state = XStaticBaseType.BFALSE;





	public boolean getRunState(){
		return stateUpdater.get(this);
	}
	public void setRunState(boolean b){
		stateUpdater.set(this, (b ? XStaticBaseType.BTRUE : XStaticBaseType.BFALSE));
	}

}
