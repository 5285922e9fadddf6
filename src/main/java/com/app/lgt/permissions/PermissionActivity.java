package com.app.lgt.permissions;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in: only its type is used here, by ApiCompat's wrappers.
 */
public class PermissionActivity extends AppCompatActivity {
}
