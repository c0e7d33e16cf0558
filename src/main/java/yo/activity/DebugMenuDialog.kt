/*
 * Builds a debug AlertDialog holding a list of developer actions and runs the chosen one.
 * createDebugMenuDialog assembles the item list according to BuildFlags and DeviceInfo, binds it
 * to a ListView and installs a click listener. The listener matches each item's value string to an
 * action. Some actions run directly on the UI thread: cleaning cache directories, showing
 * notifications and scheduling a worker. Others are posted to the app's thread controller. The
 * server-URL entry opens a second dialog whose result saveServerUrl stores in DebugSettings and
 * passes to YoServer.configure.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.io.File

import app.weather.service.data.server.YoServer
import app.main.AppController
import app.main.controller.AppView
import app.util.io.FileUtils

import app.core.AppLog
import lib.android.DeviceInfo
import core.lib.RsSystemContext
import app.core.platform.device.IntentLauncher

import rs.lib.gl.debug.SpriteTree
import rs.lib.mp.BuildFlags
import rs.lib.mp.locale.Translator

import yo.app.R
import yo.host.App as Host
import yo.host.ui.SimpleListAdapter
import yo.host.settings.DebugSettings
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.model.repository.Options
import yo.lib.model.server.LandscapeServer
import yo.tv.TvFragment

/**
 * The AppController supplies the activity, the current fragment, the thread controller and the
 * task queue that the actions use.
 */
class DebugMenuDialog(private val myApp: AppController) {
    private fun cleanLandscapeCache() {
        val app = RsSystemContext.geti()
        val context: Context = app.getContext()
        val dir = LandscapeServer.resolveFile("landscape")
        // Only the landscape directory's delete result is logged; the two appdata deletions are
        // not checked.
        val result = FileUtils.deleteDirectory(dir)
        AppLog.log("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result)
        val filesDir: File = context.getFilesDir()
        FileUtils.deleteDirectory(File(filesDir, "appdata"))
        val storageDir: File = IntentLauncher.getStorageDir(context)
        FileUtils.deleteDirectory(File(storageDir, "appdata"))
        Toast.makeText(getActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun showServerUrlDialog() {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(getActivity())
        dialogBuilder.setTitle("Server URL")
        val input = EditText(getActivity())
        input.setInputType(InputType.TYPE_CLASS_TEXT)
        // A stored debug override takes precedence; without one the current YoServer url is shown.
        val serverUrl = DebugSettings.getServerUrl() ?: YoServer.url!!
        input.setText(serverUrl)
        // The cursor defaults to the end of the text but moves to the start of the host suffix if
        // it is present, so only the part before it needs typing. For example, with the suffix at
        // index 15 of a 36-character url, the selection is 15 instead of 36.
        var selection = serverUrl.length
        val serverIndex = serverUrl.indexOf(".weather-site.example")
        if (serverIndex != -1) {
            selection = serverIndex
        }
        input.setSelection(selection)
        dialogBuilder.setView(input)
        dialogBuilder.setPositiveButton(
            "OK",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    // Passes the raw text, so an empty field reaches saveServerUrl as "" and
                    // clears the override.
                    this@DebugMenuDialog.saveServerUrl(input.getText().toString())
                }
            })
        dialogBuilder.setNegativeButton(
            Translator.translate("Cancel"),
            DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.cancel() })
        val dialog: AlertDialog = dialogBuilder.create()
        // SOFT_INPUT_STATE_VISIBLE makes the keyboard open along with the
        // dialog.
        dialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The focus listener is added after show(), and requestFocus() comes after the listener is
        // set, so gaining focus triggers the keyboard logic.
        dialog.show()
        input.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Posting the keyboard change to the view defers it until the current focus change
                // has been handled.
                v.post(object : Runnable {
                    override fun run() {
                        val imm: InputMethodManager =
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        if (hasFocus) {
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                        } else {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0)
                        }
                    }
                })
            }
        })
        input.requestFocus()
    }

    private fun getActivity(): Activity {
        return myApp.getActivity()
    }

    /**
     * An empty string is stored as null, which removes the override; YoServer is then configured
     * with the default host, and the existing clientId is kept.
     */
    private fun saveServerUrl(serverUrl: String?) {
        var serverUrl: String? = serverUrl
        if ("" == serverUrl) {
            serverUrl = null
        }
        DebugSettings.setServerUrl(serverUrl)
        if (serverUrl == null) {
            serverUrl = "http://android1.weather-site.example"
        }
        YoServer.configure(serverUrl, YoServer.clientId)
    }

    fun createDebugMenuDialog(): AlertDialog {
        val context: Activity = myApp.getActivity()
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val menuView: View = inflater.inflate(R.layout.simple_list_layout, null)
        val items =
            arrayListOf<SimpleListAdapter.Item>(
                SimpleListAdapter.Item("Test 2", "test2"),
                SimpleListAdapter.Item("Dump Sprite Tree",
                    "dumpSpriteTree"),
                SimpleListAdapter.Item("Call garbage collector", "gc"),
                SimpleListAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
                SimpleListAdapter.Item("Dump Options", "dumpOptions"),
                SimpleListAdapter.Item("Check showcase updates", "checkShowcaseUpdates")
            )
        // In debug builds "Server" is inserted at index 0, so it appears first; developer items
        // are appended at the end, and the landscape organizer entry appears only on TV devices.
        if (BuildFlags.isDebug) {
            items.add(0, SimpleListAdapter.Item("Server", "server"))
        }
        if (BuildFlags.isDeveloper) {
            items.add(SimpleListAdapter.Item("Temperature leap notification", "temperatureLeapNotification"))
            items.add(SimpleListAdapter.Item("Rain notification", "rainNotification"))
            items.add(SimpleListAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
            if (DeviceInfo.isTv) {
                items.add(SimpleListAdapter.Item("Old landscape organizer", "oldLandscapeOrganizer"))
            }
        }
        // set up the dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setView(menuView)
        val dialog: AlertDialog = builder.create()
        // The fragment is captured once when the dialog is built; later clicks act on this
        // instance even if the fragment has since changed.
        val fragment: Fragment? = myApp.getFragment()
        val listView: ListView = menuView.findViewById(R.id.list) as ListView
        listView.setAdapter(
            SimpleListAdapter(
                context,
                R.layout.dummy_list_item,
                R.id.dummy_list_item,
                items.toTypedArray()
            )
        )
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            private fun dumpMemory() {
                System.gc()
                AppLog.log(AppLog.getSummary())
            }

            private fun dumpOptions() {
                // Posted to the app's thread controller, so the options are read there; each line
                // logs the key, the value and its class, or "null".
                myApp.getThreadController().post {
                    for (key in Options.getInstance().getKeys()) {
                        val value: Any? = Options.getInstance().get(key)
                        AppLog.log("" + key + ": " + value + " (" + (if (value == null) "null" else value.javaClass) + ")")
                    }
                }
            }

            private fun dumpSpriteTree() {
                myApp.getThreadController().post {
                    // Casts to yo.activity.AppController because getAppView is used here, while
                    // the constructor accepts app.main.AppController.
                    val appView: AppView = (myApp as yo.activity.AppController).getAppView()
                    AppLog.log(SpriteTree.dump(appView.getRoot()))
                }
            }

            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // The item is looked up by position, and its value string alone selects the
                // action.
                val item: SimpleListAdapter.Item = listView.getAdapter().getItem(position) as SimpleListAdapter.Item
                val id: String? = item.value
                // "server" and "timeSwipeTutorial" are tested by separate ifs before the else-if
                // chain; each value string matches only one branch.
                if (id.equals("server")) {
                    showServerUrlDialog()
                    dialog.dismiss()
                }
                if (id.equals("timeSwipeTutorial")) {
                    // The tutorial is shown and the dialog dismissed inside the posted block, so
                    // the menu stays open until the thread controller runs it.
                    myApp.getThreadController().post {
                        myApp.getTaskQueue().getTutorials().showTimeSwipeTutorial()
                        dialog.dismiss()
                    }
                }
                if (id.equals("dumpSpriteTree")) {
                    dumpSpriteTree()
                } else if (id.equals("dumpMemory")) {
                    dumpMemory()
                } else if (id.equals("dumpOptions")) {
                    dumpOptions()
                } else if (id.equals("gc")) {
                    // Requests collection without logging anything.
                    Runtime.getRuntime().gc()
                } else if (id.equals("cleanLandscapeCache")) {
                    cleanLandscapeCache()
                    dialog.dismiss()
                } else if (id.equals("rainNotification")) {
                    var app: Host = Host.geti()
                    app.getRainNotificationController().testRainNotification()
                    dialog.dismiss()
                } else if (id.equals("temperatureLeapNotification")) {
                    var app: Host = Host.geti()
                    app.getTemperatureLeapController().testLeapNotification()
                    dialog.dismiss()
                } else if (id.equals("newLandscapesGuide")) {
                    // The menu is dismissed first, and the guide is shown only when the captured
                    // fragment is a MainFragment.
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        (fragment as MainFragment)
                            .getDialogQueue().showNewLandscapesGuide()
                    }
                } else if (id.equals("checkShowcaseUpdates")) {
                    var app: Host = Host.geti()
                    // Schedules the worker with a 1000 ms argument, using the application context
                    // from Host.
                    CheckShowcaseVersionWorker.schedule(1000L, app.getContext())
                    dialog.dismiss()
                } else if (id.equals("test2")) {
                    (fragment as? MainFragment)?.getDialogQueue()?.runTest()
                    dialog.dismiss()
                } else if (id.equals("oldLandscapeOrganizer")) {
                    // The entry is only added in developer builds on TV, and this branch leaves
                    // the menu open.
                    val tvFragment: TvFragment = fragment as TvFragment
                    tvFragment.openLandscapeOrganizer(null)
                }
            }
        })
        return dialog
    }
}
