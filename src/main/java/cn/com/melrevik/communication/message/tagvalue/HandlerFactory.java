/*
 * Maps each tag value type to a handler that converts tag bytes to a string and back. A single
 * shared factory builds the table once, and callers then fetch handlers from it by type.
 */
package cn.com.melrevik.communication.message.tagvalue;

import cn.com.melrevik.communication.message.enumerate.ETagType;

import java.util.HashMap;
import java.util.Map;

/**
 * tag值处理工厂
 */
public class HandlerFactory {

	/**
	 * Created on the first call to instance() and returned on every call after that.
	 */
	private static HandlerFactory instance;

	/**
	 * Filled only by init(), so a type not registered there has no handler.
	 */
	private Map<ETagType, StringValueHandler> handlers;

	private HandlerFactory() {
		handlers = new HashMap<ETagType, StringValueHandler>();
		init();
	}

	/**
	 * 初始化处理器
	 */
	private final void init() {
		// All registrations share one try block, so if a handler constructor throws, the types
		// after it stay unregistered and the error is silently dropped.
		try {
			handlers.put(ETagType.S, new StringValueHandler4asc()); // 注册值类型为字符串的处理器
			handlers.put(ETagType.N, new StringValueHandler4cn()); // 注册值类型为预置号码的处理器
			handlers.put(ETagType.U, new StringValueHandler4utf()); // 注册值类型为utf-8编码的处理器
			handlers.put(ETagType.H, new StringValueHandler4hex()); // 注册值类型为hex类型的处理器
			handlers.put(ETagType.G, new StringValueHandler4gbk()); // 注册值类型为gbk编码处理器
		} catch (Exception e) {
		}
	}

	/**
	 * 单例
	 */
	public static HandlerFactory instance() {
		if (instance == null) {
			instance = new HandlerFactory();
		}
		return instance;
	}

	/**
	 * 获取处理器
	 */
	public StringValueHandler getStringValueHandle(
			ETagType type) {
		StringValueHandler handler = null;
		try {
			// Returns null for any type that has no handler registered.
			handler = handlers.get(type);
		} catch (Exception e) {
		}
		return handler;
	}
}
