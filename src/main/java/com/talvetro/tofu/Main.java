/*
 * Empty subclass that exposes MainActivity's behaviour unchanged under this package.
 */
package com.talvetro.tofu;

import com.talvetro.dgc.MainActivity;

public class Main extends MainActivity
{
}
