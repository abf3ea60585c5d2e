package cn.weldatec.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 可放入 ObjectPool 的数据：同一 id 的对象只保留一份，新数据通过 updateWith 合并进去。
 */
public abstract class JFBPoolData extends JFBData {

	private static final long serialVersionUID = 1L;

	public abstract void updateWith(JFBPoolData o);

	/**
	 * 增量更新：把 o 中 cls 声明的字段复制到本对象。o 中为 null 的字段不覆盖，static 和 transient 字段不复制。
	 */
	protected void updateWith(JFBPoolData o, Class<?> cls) {
		if (o == null || o == this) {
			return;
		}
		for (Field field : cls.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(o);
				if (value != null) {
					field.set(this, value);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
