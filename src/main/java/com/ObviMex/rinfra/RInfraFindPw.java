package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraFindPw extends Activity {
}
