package com.app.lgt.friends;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in: only its type is used here, by ApiCompat's wrappers.
 */
public class QrCodeScannerActivity extends AppCompatActivity {
}
