/*
 * Hosts one library module in a fragment container. On a first creation it asks the library
 * singleton for the fragment matching the "slug" extra and commits it at once. Back presses are
 * offered to that fragment first, and the screen closes with RESULT_BACK_REDIRECT unless the page
 * handled them.
 */
package `in`.co.quarerex.library

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import `in`.co.quarerex.library.databinding.ActivitySpenseOpenerBinding
import `in`.co.quarerex.library.fragment.WebViewFragment
import `in`.co.quarerex.library.helper.LibraryResult

/**
 * Shows the module at the "slug" extra in a WebViewFragment.
 */
class LibraryOpenerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySpenseOpenerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Skipped after recreation because the fragment manager restores the committed fragment;
        // replacing it again would discard the restored page.
        if (savedInstanceState == null) {
            val slug = intent.getStringExtra("slug").orEmpty()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_to_show, PartnerLibrarySingleton.getInstance().getFragment(slug))
                .commitNow()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_to_show)
                // false: the page went back in its history and the screen stays
                if ((fragment as? WebViewFragment)?.onBackPressed() != false) {
                    setResult(LibraryResult.RESULT_BACK_REDIRECT)
                    finish()
                }
            }
        })
    }
}
