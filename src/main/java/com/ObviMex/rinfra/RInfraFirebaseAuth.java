package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraFirebaseAuth extends Activity {
}
