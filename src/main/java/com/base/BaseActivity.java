package com.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the ad-personalisation screens.
 */
public class BaseActivity extends AppCompatActivity {
}
