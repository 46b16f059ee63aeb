package com.brivevio.caster.userdata;

import com.brivevio.caster.base.BaseActivity;

//****************************************************************************************************************
// User data base instance
//****************************************************************************************************************
public abstract class BaseUserDataBrowser
	// extends
	extends BaseActivity
{
}
