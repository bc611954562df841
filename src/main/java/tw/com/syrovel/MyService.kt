/*
 * A foreground Android service that keeps a device's online time running, after logging in with
 * saved credentials. onCreate bumps a restart counter in the "mySettings" preferences; each
 * onStartCommand posts the notification, starts a login if loginToken is empty, seeds the online
 * time, sends one data update, then starts a per-second timer. The state these steps share
 * (loginToken, userData, device, deviceOnlineTime, lastOnlineTimeTotal, timeToWrite,
 * periodToWrite, initTime, userViewModel) lives outside the class. Each tick recomputes the total
 * from initTime, saves it locally and sends data every periodToWrite ticks, until onDestroy
 * cancels the timer.
 */
package tw.com.syrovel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyService : Service() {
    /**
     * The one running per-second timer, kept so that a repeated start can replace it and onDestroy
     * can stop it.
     */
    private var timer: CountDownTimer? = null

    /**
     * Binding is not supported, so the service is driven only by start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on every start request and may run many times for one service instance, so each step
     * below has to tolerate repeats.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // START_STICKY can restart the service with a null intent; the notification then has no text.
        val input = intent?.getStringExtra("inputExtra")

        //create notification to start service as foreground
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent, 0
        )
        val notification = NotificationCompat.Builder(this, MyApp.CHANNEL_ID)
            .setContentTitle("Auto Start Service")
            .setContentText(input)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // NotificationChannel exists only from API 26; registering the same CHANNEL_ID again does
        // not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    MyApp.CHANNEL_ID,
                    MyApp.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            NotificationCompat.Builder(this, MyApp.CHANNEL_ID)
        }

        // Promotes the service to the foreground with notification id 1, so each later start
        // replaces the same notification.
        startForeground(1, notification)

        // An empty loginToken means not logged in; all three saved values must be present before a
        // login is tried.
        if(loginToken == "") {
            val prefs: SharedPreferences = getSharedPreferences(
                "mySettings", MODE_PRIVATE
            )
            val loginId: String? = prefs.getString("loginId", null)
            val loginPwd: String? = prefs.getString("loginPwd", null)
            val loginDeviceId: String? = prefs.getString("loginDeviceId", null)
            if(loginId!=null && loginPwd!=null && loginDeviceId!=null) {
                Log.i(TAG, "login info: $loginId")
                CoroutineScope(Dispatchers.IO).launch {
                    login(this@MyService, loginId, loginPwd)
                    if(userData!=null) {
                        val devices = userData!!.data.devices
                        // The loop does not stop at a match, so if several devices share the id
                        // the last one wins and getPeriodTime runs once per match.
                        for(eachDevice in devices) {
                            if(eachDevice.id == loginDeviceId) {
                                device = eachDevice
                                getPeriodTime()
                            }
                        }
                    }
                }
            }else{
                Log.i(TAG,"login info is null")
            }
        }

        if(device!==null) {
            // Seeds the counter only while it is still 0: a locally saved value wins over the
            // device's onlineTimeTotal, e.g. saved 5000 gives 5000, while saved 0 and a device
            // total of 3600 give 3600.
            if(deviceOnlineTime ==0L){
                val prefs: SharedPreferences = getSharedPreferences(
                    "mySettings",MODE_PRIVATE
                )
                val savedOnlineTime = prefs.getLong("savedOnlineTime",0L)

                if(savedOnlineTime == 0L) {
                    if(device !== null){
                        deviceOnlineTime = device!!.onlineTimeTotal
                        Log.i(TAG,"set deviceOnlineTime from web: "+timeString(deviceOnlineTime))
                    }else{
                        Log.i(TAG,"set deviceOnlineTime to 0")
                    }
                }else{
                    deviceOnlineTime = savedOnlineTime
                    Log.i(TAG,"set deviceOnlineTime from local: "+ timeString(deviceOnlineTime))
                }
            }
            lastOnlineTimeTotal= deviceOnlineTime

            // Sends one update right away rather than waiting for the first full write period.
            CoroutineScope(Dispatchers.IO).launch {

                val monitorData = getData(this@MyService)
                writeData(this@MyService,monitorData)
                updateDevice(monitorData)
            }
        }

        //loop get app data every second; a new start replaces the running timer
        timer?.cancel()
        // A duration of Long.MAX_VALUE ms never runs out in practice, so this ticks every 1000 ms
        // until cancelled.
        timer = object : CountDownTimer(Long.MAX_VALUE, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The login check repeats on every tick while the token stays empty, so a new
                // attempt starts each second until one succeeds.
                if(loginToken == "") {
                    val prefs: SharedPreferences = getSharedPreferences(
                        "mySettings", MODE_PRIVATE
                    )
                    val loginId: String? = prefs.getString("loginId", null)
                    val loginPwd: String? = prefs.getString("loginPwd", null)
                    val loginDeviceId: String? = prefs.getString("loginDeviceId", null)
                    if(loginId!=null && loginPwd!=null && loginDeviceId!=null) {
                        Log.i(TAG, "login info: $loginId")
                        CoroutineScope(Dispatchers.IO).launch {
                            login(this@MyService, loginId, loginPwd)
                            if(userData!=null) {
                                val devices = userData!!.data.devices
                                for(eachDevice in devices) {
                                    if(eachDevice.id == loginDeviceId) {
                                        device = eachDevice
                                        getPeriodTime()
                                    }
                                }
                            }
                        }
                    }else{
                        Log.i(TAG,"login info is null")
                    }
                }

                try {
                    if (device !== null) {
                        //update the online time every second and write it out periodically
                        CoroutineScope(Dispatchers.IO).launch() {
                            // Whole seconds since initTime, e.g. 90,500 ms gives 90.
                            val elapsedSeconds: Long = (Date().time - initTime.time)/1000

                            if(deviceOnlineTime ==0L){
                                val prefs: SharedPreferences = getSharedPreferences(
                                    "mySettings",MODE_PRIVATE
                                )
                                val savedOnlineTime = prefs.getLong("savedOnlineTime",0L)
                                if(savedOnlineTime == 0L) {
                                    if(device !== null){
                                        deviceOnlineTime = device!!.onlineTimeTotal
                                        Log.i(TAG,"set deviceOnlineTime from web: "+ timeString(deviceOnlineTime))
                                    }else{
                                        Log.i(TAG,"set deviceOnlineTime to 0")
                                    }
                                }else{
                                    deviceOnlineTime = savedOnlineTime
                                    Log.i(TAG,"set deviceOnlineTime from local: "+ timeString(deviceOnlineTime))
                                }
                            }
                            // The total is rebuilt from the seed plus elapsed time instead of
                            // being incremented, so late or skipped ticks lose nothing: seed 3600
                            // and 90 s elapsed give 3690.
                            lastOnlineTimeTotal= deviceOnlineTime
                            lastOnlineTimeTotal+= elapsedSeconds
                            // Counts ticks toward the next write and mirrors the count into
                            // userViewModel.
                            timeToWrite+=1
                            userViewModel.timeToWrite = userViewModel.timeToWrite+1

                            // With periodToWrite at 60, data is read, written and sent about once
                            // a minute, and both counters go back to 0.
                            if (timeToWrite >= periodToWrite) {
                                val monitorData = getData(this@MyService)
                                writeData(this@MyService, monitorData)
                                updateDevice(monitorData)
                                timeToWrite = 0
                                userViewModel.timeToWrite = 0
                            }
                            //save online time after calc
                            val prefs: SharedPreferences = getSharedPreferences(
                                "mySettings",MODE_PRIVATE
                            )
                            val editor = prefs.edit()
                            // This saved total seeds deviceOnlineTime whenever it is 0 again, e.g.
                            // after the process is restarted. commit writes synchronously, which
                            // runs on the IO thread here.
                            editor.putLong("savedOnlineTime",lastOnlineTimeTotal)
                            editor.commit()
                        }
                    }
                }catch(ex:Exception){
                    Log.i(TAG,"service exception")
                }
            }

            // Never reached in practice, given the Long.MAX_VALUE duration.
            override fun onFinish() {
                // intentionally blank
            }
        }.start()
        // START_STICKY asks the system to recreate the service after killing it, which is why the
        // intent can be null above.
        return START_STICKY
    }

    /**
     * Runs once per service instance, before its first onStartCommand, so rebootTime counts
     * service creations: a stored 4 becomes 5 and is saved back.
     */
    override fun onCreate() {
        super.onCreate()

        Log.d("monitorApp service", "monitor service on Create")
        //Add reboot time when service start
        val prefs: SharedPreferences = getSharedPreferences(
            "mySettings", MODE_PRIVATE
        )
        rebootTime = prefs.getInt("rebootTime", 0)
        rebootTime += 1
        userViewModel.rebootTime=rebootTime
        Log.d("monitorApp service", "reboot time:$rebootTime")

        val editor = prefs.edit()
        editor.putInt("rebootTime", rebootTime)
        editor.commit()
    }

    /**
     * Stops further ticks; coroutines already launched keep running until they end.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

}
