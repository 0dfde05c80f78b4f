/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) business exception: the members this app
 * calls, and the error kinds the SDK replacement raises.
 */
package cn.com.melrevik.tsm.business.exception;

import cn.com.melrevik.FM_Exception;

public class BusinessException extends FM_Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorMessage {
		local_business_apdu_handler_null(9001, "APDU通道为空"),
		local_business_apdu_handler_busying(9002, "APDU通道忙"),
		local_apdu_reponse_invalid(9003, "卡片应答无效"),
		local_load_result_unknown(9004, "圈存结果未知"),
		business_1920_unknow(1920, "未知错误"),
		business_user_not_login(2001, "用户未登录"),
		business_order_invalid(2002, "订单不存在或状态不符"),
		business_not_supported(2003, "服务不支持此操作");

		private final int id;
		private final String desc;

		private ErrorMessage(int id, String desc) {
			this.id = id;
			this.desc = desc;
		}

		public int getId() {
			return id;
		}

		public String getDesc() {
			return desc;
		}
	}

	private final ErrorMessage errorMsg;

	public BusinessException(String message, ErrorMessage errorMsg) {
		super(message);
		this.errorMsg = errorMsg;
	}

	public ErrorMessage getErrorMsg() {
		return errorMsg;
	}
}
