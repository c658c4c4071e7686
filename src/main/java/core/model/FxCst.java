/*
 * Shared string constants: result codes returned to callers, keys for request-scoped attributes, a
 * fatal error message and keys for localized error messages.
 */
package core.model;

public interface FxCst {


	/**
	 * Result codes are strings, with "0" for success and a different nonzero value for each error
	 * kind below.
	 */
	String FX_RESULT_CODE_SUCC = "0";
	String FX_RESULT_CODE_ERR_GENERAL = "1";
	String FX_RESULT_CODE_ERR_VALIDATION = "2";
	String FX_RESULT_CODE_ERR_NO_PERMISSION = "3";

	String FX_REQUEST_ID = "FX_REQUEST_ID";


	String FX_ERR_FATAL_ACCESS_NOT_IN_A_WEB_CONTEXT = "[FX_ERR_FATAL] Only allow access to Http request data in the Web context.";

	String FX_AUTH_MODEL = "FX_AUTH_MODEL";
	String FX_COMMON_RESULT_DATA = "FX_COMMON_RESULT_DATA";

    String FX_LOCALE_MESSAGE_ERROR_SYSTEM_GENERL = "fx.error.system.general";
    String FX_LOCALE_MESSAGE_ERROR_VALIDATION_REJECTED = "fx.error.validation.rejected";
	String FX_LOCALE_MESSAGE_ERROR_NO_PERMISSION = "fx.error.no.permission";
}
