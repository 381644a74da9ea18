package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's screens. The subclasses use only the framework and AppCompat
 * methods they inherit from here.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
