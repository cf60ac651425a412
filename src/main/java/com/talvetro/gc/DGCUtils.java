package com.talvetro.gc;

/**
 * 输入检查工具
 */
public class DGCUtils
{
	/**
	 * A mainland mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean checkCellphone(String number)
	{
		return number != null && number.matches("1[3-9][0-9]{9}");
	}
}
