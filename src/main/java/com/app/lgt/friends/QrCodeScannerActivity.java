package com.app.lgt.friends;

import androidx.appcompat.app.AppCompatActivity;

public class QrCodeScannerActivity extends AppCompatActivity {
}
