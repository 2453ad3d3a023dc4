/*
 * Shows which of two runtime permissions, read phone state and read SMS, are still missing, with a
 * button to request each one. A ready message and two link buttons appear only when both are
 * granted. onCreateView inflates the layout, binds views and click handlers in initView, sets
 * visibility once through updateViews, then registers a listener on the application's
 * PermissionsService. That listener reruns updateViews on every grant or denial until
 * onDestroyView removes it. The permissionsService field is assigned only in that final step, so
 * the request buttons rely on onCreateView having finished before they can be clicked.
 */
package com.wellerix.sms_api_gateway.android.status

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.wellerix.sms_api_gateway.android.R
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.settings.service.PermissionStateListener
import com.wellerix.sms_api_gateway.android.settings.service.PermissionsService

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class StatusFragment : Fragment() {

    private lateinit var phone_status_permission_title: TextView
    private lateinit var phone_status_permission_button: Button

    private lateinit var sms_permission_title: TextView
    private lateinit var sms_permission_button: Button

    private lateinit var app_ready_title: TextView
    private lateinit var api_usage_examples_button: Button
    private lateinit var hooks_button: Button

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Assigned in addPermissionStateListener during onCreateView. Clicks can only arrive after
     * onCreateView returns, so the request handlers find it set.
     */
    private lateinit var permissionsService: PermissionsService

    private var permissionStateListener: PermissionStateListener? = null

    private val TAG: String = StatusFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment was built without arguments, both params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_status, container, false)
        initView(rootView)
        updateViews()
        // Registering the listener after the first updateViews means the view already shows the
        // current state before any change event arrives.
        addPermissionStateListener()
        return rootView
    }


    private fun addPermissionStateListener() {
        // The cast throws if the fragment has no activity or the application is not a
        // SagApplication.
        permissionsService =
            (activity?.application as SagApplication).permissionsService
        // Add permission listeners; onDestroyView removes it again.
        val listener = object : PermissionStateListener {
            // Both callbacks ignore which permission changed and recompute every row from the
            // package manager.
            override fun onPermissionGranted(permission: PermissionsService.Permission) {
                updateViews()
            }

            override fun onPermissionDenied(permission: PermissionsService.Permission) {
                updateViews()
            }
        }
        permissionStateListener = listener
        permissionsService.addPermissionStateListener(listener)
    }

    override fun onDestroyView() {
        permissionStateListener?.let { permissionsService.removePermissionStateListener(it) }
        permissionStateListener = null
        super.onDestroyView()
    }


    /**
     * Example: phone state granted and SMS not granted gives a hidden phone row, a visible SMS row
     * and a hidden ready group. The ready group shows only when both checks report granted.
     */
    private fun updateViews() {
        if (checkReadPhoneStatePermissionNotGranted()) {
            phone_status_permission_title.visibility = View.VISIBLE
            phone_status_permission_button.visibility = View.VISIBLE
        } else {
            phone_status_permission_title.visibility = View.GONE
            phone_status_permission_button.visibility = View.GONE
        }
        if (checkReadSmsPermissionNotGranted()) {
            sms_permission_title.visibility = View.VISIBLE
            sms_permission_button.visibility = View.VISIBLE
        } else {
            sms_permission_title.visibility = View.GONE
            sms_permission_button.visibility = View.GONE
        }
        // The checks run again here instead of reusing the earlier results, so each one is a fresh
        // query to the package manager.
        if (!checkReadPhoneStatePermissionNotGranted() && !checkReadSmsPermissionNotGranted()) {
            app_ready_title.visibility = View.VISIBLE
            api_usage_examples_button.visibility = View.VISIBLE
            hooks_button.visibility = View.VISIBLE
        } else {
            app_ready_title.visibility = View.GONE
            api_usage_examples_button.visibility = View.GONE
            hooks_button.visibility = View.GONE
        }
    }

    private fun initView(rootView: View) {
        phone_status_permission_title =
            rootView.findViewById<TextView>(R.id.phone_status_permission_title)
        phone_status_permission_button =
            rootView.findViewById<Button>(R.id.phone_status_permission_button)
        phone_status_permission_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // getActivity()!! throws if the click arrives while the fragment is detached.
                permissionsService.requestReadPhoneStatePermission(getActivity()!!)
            }
        })

        sms_permission_title = rootView.findViewById<TextView>(R.id.sms_permission_title)
        sms_permission_button = rootView.findViewById<Button>(R.id.sms_permission_button)
        sms_permission_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                permissionsService.requestReadSmsPermissions(getActivity()!!)
            }
        })

        app_ready_title = rootView.findViewById<TextView>(R.id.app_ready_title)
        api_usage_examples_button =
            rootView.findViewById(R.id.api_usage_examples_button)
        hooks_button = rootView.findViewById(R.id.hooks_button)

        api_usage_examples_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.v(TAG, "api_usage_examples_button click open: ")
                openNewTabWindow(
                    "https://www.textbridge.example/en/sms/api_usage_examples/",
                    getActivity()!!
                )
            }
        })

        hooks_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.v(TAG, "hooks_button click open: https://dev.textbridge.example/en/hooks/")
                openNewTabWindow(
                    "https://www.textbridge.example/en/hooks/",
                    getActivity()!!
                )
            }
        })
    }

    /**
     * Returns true when the permission is missing. It asks the PackageManager about this app's own
     * package, so the answer is the current grant state, not a cached one.
     */
    private fun checkReadPhoneStatePermissionNotGranted(): Boolean {
        // getContext()!! throws if called while the fragment is not attached.
        val viewContext = getContext()!!
        val pm = viewContext.getPackageManager()
        return pm.checkPermission(
            Manifest.permission.READ_PHONE_STATE,
            viewContext.packageName
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun checkReadSmsPermissionNotGranted(): Boolean {
        val viewContext = getContext()!!
        val pm = viewContext.getPackageManager()
        return pm.checkPermission(
            Manifest.permission.READ_SMS,
            viewContext.packageName
        ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URI and adds a boolean "new_window" extra that
     * the receiving browser may read or ignore. If no installed app handles the URI, startActivity
     * throws ActivityNotFoundException.
     */
    fun openNewTabWindow(urls: String, context: Context) {  // android open link in browser in "new tab mode" for end users in java android
        val uri = Uri.parse(urls)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val b = Bundle()
        b.putBoolean("new_window", true)
        intent.putExtras(b)
        context.startActivity(intent)
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment StatusFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            StatusFragment().apply {
                // The strings are stored as fragment arguments, so onCreate reads them back even
                // when the system recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
