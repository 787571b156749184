/*
 * Provides static checks on bill amounts that throw AmountCheckExecption with a localized "bill:
 * message" text when amounts disagree. It also computes an expected local-currency amount from an
 * original amount and an exchange rate, and reads a configurable local-amount tolerance with a
 * fixed fallback. The checks compare either two fields read from a DynamicObject or BigDecimals
 * passed in directly. A null amount causes a NullPointerException rather than a check failure.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.exception.AmountCheckExecption;
import kd.fi.arapcommon.util.StdConfig;

public class AmountCompareHelper {

	/**
	 * Used here only to warn when the configured tolerance cannot be parsed.
	 */
	private static final Log logger = LogFactory.getLog(AmountCompareHelper.class);

	/** std_config 中配置本位币金额校验容差的 key（单位：本位币，默认 1） */
	public static final String LOCAL_AMT_TOLERANCE_CONFIG_KEY = "settle_local_amt_tolerance";

	/** 默认本位币金额校验容差（单位：本位币，默认 1 元） */
	public static final BigDecimal LOCAL_AMT_DEFAULT_TOLERANCE = new BigDecimal("1");

	/** 本位币校验中间计算精度（固定 6） */
	public static final int LOCAL_AMT_CALC_SCALE = 6;

	/**
	 * When the signs match or either value is zero, the check passes if the first amount's
	 * magnitude covers the second. Otherwise it fails only when the shortfall is 0.1 or more, so
	 * 100 against 100.05 passes and 100 against 100.10 throws. When the signs are opposite, it
	 * throws only if the second amount's magnitude is above 0.1.
	 */
	public static void compare(String billno, DynamicObject bill, String bamountKey, String amountKey,
			String checkResult) {

		BigDecimal bigAmount = bill.getBigDecimal(bamountKey);
		BigDecimal bill1Amount = bill.getBigDecimal(amountKey);

		if (bigAmount.multiply(bill1Amount).compareTo(BigDecimal.ZERO) >= 0) {
			int comRst = bigAmount.abs().compareTo(bill1Amount.abs());
			if (comRst >= 0){
			}else if (bill1Amount.abs().subtract(bigAmount.abs()).abs().compareTo(BigDecimal.valueOf(0.1)) >= 0){
				ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCompareHelper_0", "fi-arapcommon", new Object[0]), billno, checkResult));
				throw new AmountCheckExecption(errorCode);
			}
		} else {
			if (bill1Amount.abs().compareTo(BigDecimal.valueOf(0.1)) > 0){ //判断是否为尾差
				ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCompareHelper_0", "fi-arapcommon", new Object[0]), billno, checkResult));
				throw new AmountCheckExecption(errorCode);
			}
		}

		return;
	}

	/**
	 * 锁定金额 = 核销金额 + 自动核销金额
	 * @param billno
	 * @param bill
	 * @param lockamtKey
	 * @param verifyamtKey
	 * @param autoverifyamtKey
	 * @param checkResult
	 */
	public static void compare(String billno, DynamicObject bill, String lockamtKey, String verifyamtKey, String autoverifyamtKey,
			String checkResult) {

		BigDecimal lockamtAmount = bill.getBigDecimal(lockamtKey);
		BigDecimal verifyamtAmount = bill.getBigDecimal(verifyamtKey);
		BigDecimal autoverifyamtAmount = bill.getBigDecimal(autoverifyamtKey);

		// compareTo compares value and ignores scale, so 60 + 40 against 100.00 passes, while any
		// remainder at all, even 0.01, throws.
		if (verifyamtAmount.add(autoverifyamtAmount).subtract(lockamtAmount).compareTo(BigDecimal.ZERO) != 0) {
			ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCompareHelper_0", "fi-arapcommon", new Object[0]), billno, checkResult));
			throw new AmountCheckExecption(errorCode);
		}

		return;
	}

	/**
	 * Fails on opposite signs, or when the magnitudes differ by more than 0.1. Exactly 0.1 passes,
	 * so 50 against 49.9 is accepted and 50 against 49.8 is not. A zero on either side makes the
	 * product zero, so only the difference counts. Unlike the other checks, it uses error code
	 * ExecCtrlHelper_1.
	 */
	public static void compare(String billno, BigDecimal bamount, BigDecimal amount1, String checkResult) {

		BigDecimal balance = bamount.abs().subtract(amount1.abs());
		if (bamount.multiply(amount1).compareTo(BigDecimal.ZERO) < 0
				|| balance.abs().subtract(new BigDecimal("0.1")).compareTo(BigDecimal.ZERO) > 0) {
			ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_1", String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCompareHelper_0", "fi-arapcommon", new Object[0]), billno, checkResult));
			throw new AmountCheckExecption(errorCode);
		}

		return;
	}

	public static void compare(String billno, BigDecimal bamount, String checkResult) {

		// Any numeric zero fails, whatever its scale, for example 0.00.
		if (bamount.compareTo(BigDecimal.ZERO) == 0) {
			ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s：%2$s", "AmountCompareHelper_0", "fi-arapcommon", new Object[0]), billno, checkResult));
			throw new AmountCheckExecption(errorCode);
		}

		return;
	}

	/**
	 * 基于原币金额 + 汇率，计算期望本位币金额
	 * <p>{@code 0} = 原币 × 汇率；{@code 1} = 原币 ÷ 汇率，中间精度 6</p>
	 */
	public static BigDecimal calcExpectedLocal(BigDecimal origAmt, BigDecimal exchangeRate, String quotation) {
		// 100 at rate 3 gives 33.333333 when divided and 300.000000 when multiplied. A zero rate
		// here throws ArithmeticException, and a null quotation multiplies.
		if ("1".equals(quotation)) {
			return origAmt.divide(exchangeRate, LOCAL_AMT_CALC_SCALE, RoundingMode.HALF_UP);
		}
		return origAmt.multiply(exchangeRate).setScale(LOCAL_AMT_CALC_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * 读取std_config中配置的本位币金额校验容差，未配置或配置非法时回退{@link #LOCAL_AMT_DEFAULT_TOLERANCE}
	 */
	public static BigDecimal getToleranceFromConfig() {
		// A null or empty value uses the default without logging. Text that BigDecimal rejects,
		// including text with surrounding spaces, logs a warning and also falls back.
		String configValue = StdConfig.get(LOCAL_AMT_TOLERANCE_CONFIG_KEY);
		if (configValue != null && !configValue.isEmpty()) {
			try {
				return new BigDecimal(configValue);
			} catch (NumberFormatException ex) {
				logger.warn("StdConfig[{}] 配置值[{}]非法，使用默认容差[{}]", LOCAL_AMT_TOLERANCE_CONFIG_KEY, configValue, LOCAL_AMT_DEFAULT_TOLERANCE);
			}
		}
		return LOCAL_AMT_DEFAULT_TOLERANCE;
	}
}
