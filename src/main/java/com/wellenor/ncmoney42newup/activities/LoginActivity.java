/*
 * Declares no members, so all behaviour comes from AppCompatActivity.
 */
package com.wellenor.ncmoney42newup.activities;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
