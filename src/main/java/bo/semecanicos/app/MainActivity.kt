/*
 * Hosts the whole Compose UI in one activity: it applies SemecanicosTheme and hands the
 * application object, cast to SemecanicosApp, to SemecanicosRoot.
 */
package bo.semecanicos.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import bo.semecanicos.app.ui.navigation.SemecanicosRoot
import bo.semecanicos.app.ui.theme.SemecanicosTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SemecanicosTheme { SemecanicosRoot(application as SemecanicosApp) } }
    }
}
