package com.velnono.decorationgallery.ui;

import android.app.Activity;

public class ForgetNewPasswordActivity extends Activity {
}
