/*
 * Hosts the app's activity and its three Compose screens: a login form, a device picker and a
 * status dashboard. onCreate tries a saved login on an IO coroutine and picks the saved device
 * from the user's device list. It then starts MyService and chooses which screen to show from
 * userViewModel.data and userViewModel.device. Login hands its input to loginFlow, DeviceList
 * hands a tapped device to DeviceSelectAction, and Greeting loads a MonitorData snapshot through
 * refreshGreeting and draws memory and storage pie charts from it. All screens share the top-level
 * userViewModel, and Greeting also reads the top-level device, initTime and deviceOnlineTime.
 */
package tw.com.syrovel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ma.charts.legend.data.LegendPosition
import hu.ma.charts.pie.PieChart
import hu.ma.charts.pie.data.PieChartData
import hu.ma.charts.pie.data.PieChartEntry
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tw.com.syrovel.ui.theme.MonitorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Auto-login needs all three saved keys; if any is missing, the login step is skipped and
        // only a log line is written.
        val sharedPref = getSharedPreferences(
            "mySettings", Context.MODE_PRIVATE)
        val loginIdSH = sharedPref.getString("loginId", null)
        val loginPasswordSH = sharedPref.getString("loginPwd", null)
        val loginDeviceIdSH = sharedPref.getString("loginDeviceId", null)

        if (loginIdSH != null && loginPasswordSH != null && loginDeviceIdSH != null) {
            Log.i(TAG, "start login info: $loginIdSH $loginDeviceIdSH")
            // Runs on the IO dispatcher, so setContent below runs without waiting for the login
            // result.
            CoroutineScope(Dispatchers.IO).launch {

                login(this@MainActivity, loginIdSH, loginPasswordSH) // 進行登入
                // The saved device is looked up only when userData is set after login returns.
                if(userData != null) {
                    userViewModel.data = userData
                    val devices = userData!!.data.devices

                    // Every device is checked, so if ids repeat, the last match wins. When none
                    // matches, device and userViewModel.device are left as they were.
                    for(eachDevice in devices) { // 抓到登入者之特定deviceId
                        if (eachDevice.id == loginDeviceIdSH) {
                            device = eachDevice
                            userViewModel.device = eachDevice
                        }
                    }

                } else {
                    Log.i(TAG,"start userData is null")
                }

            }
        } else {
            Log.i(TAG,"start login info is null")
        }
        // Started on every onCreate, whether or not a saved login exists or succeeds.
        startService(Intent(applicationContext, MyService::class.java))
    // Re-evaluated on each composition: no user data shows Login, and user data without a device
    // shows DeviceList.
    setContent {
            MonitorTheme {
                // Greeting reads both the user and the device, so it shows only once both are set.
                if (userViewModel.data == null) {
                    Login(userViewModel)
                } else if (userViewModel.device == null) {
                    DeviceList(userViewModel)
                } else {
                    Greeting(userViewModel)
                }
            }
        }
    }
}

/**
 * Keeps the typed account, the password and the last error in remembered states, which survive
 * recomposition but not the screen leaving the composition.
 */
@Composable
fun Login(userViewModel: UserViewModel) {
    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .padding(40.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When user data is already present, the username is shown above the form.
        if(userViewModel.data != null) {
            val data = userViewModel.data!!
            Text("Login ${data.data.username}")
        }
        // Single-line field whose text reaches loginFlow through the email state.
        TextField(
            value = email.value,
            onValueChange = {
                email.value = it
            },
            label = {
                emailLabel()
            },
            placeholder = {
                emailPlaceholder()
            },
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = Color.Transparent,
            )
        )
        // PasswordVisualTransformation masks the characters, and the Password keyboard type asks
        // for a password keyboard.
        TextField(
            value = pwd.value,
            onValueChange = {
                pwd.value = it
            },
            label = {
                passwordLabel()
            },
            placeholder = {
                passwordPlaceholder()
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = Color.Transparent,
            )
        )
        // A clickable Text acts as the submit button.
        Text(
            text = "登入",
            modifier = Modifier
                .padding(20.dp)
                .clickable {
                    // GlobalScope ties the coroutine to no composition, so it keeps running if
                    // Login leaves the screen while loginFlow is still working.
                    GlobalScope.launch(Dispatchers.Main) {
                        // The error, email and password states are passed in as states so
                        // loginFlow can read the current input and write the error message
                        // shown below.
                        loginFlow(
                            context, userViewModel, error, email, pwd
                        )
                    }
                }
        )
        // Limited to one line, so a long message is cut off.
        Text(
            error.value,
            modifier = Modifier.padding(start = 0.dp, bottom = 0.dp),
            color = Color.Red,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

/**
 * Lists the user's devices filtered by a search keyword; tapping one hands it to
 * DeviceSelectAction.
 */
@Composable
fun DeviceList(userViewModel: UserViewModel) {
    val context = LocalContext.current
    val keyword = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .padding(40.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("請選擇裝置：", modifier = Modifier.padding(10.dp))
        // The filter below reads keyword.value, so each keystroke recomposes the list with the new
        // match set.
        TextField(
            value = keyword.value,
            onValueChange = {
                keyword.value = it
            },
            modifier = Modifier
                .padding(5.dp),
            label = {
                keywordLabel()
            },
            placeholder = {
                keywordPlaceholder()
            },
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = Color.Transparent,
            )
        )

        // Without user data, only the heading and the search field appear.
        if(userViewModel.data != null) {
            val data = userViewModel.data!!
            var devices = data.data.devices
            // Matching ignores case on name, school name and class name, so the keyword "abc"
            // shows a device named "ABC-1".
            for(detail in devices) {
                // An empty keyword shows every device
                if(
                    detail.name.contains(keyword.value, true) ||
                    detail.schoolName.contains(keyword.value, true) ||
                    detail.className.contains(keyword.value, true) ||
                    keyword.value == ""
                ) {
                    Surface(
                        modifier = Modifier
                            .padding(5.dp)
                            .width(550.dp),
                        shape = RoundedCornerShape(10.dp),
                        elevation = 10.dp
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(20.dp)
                                .clickable {
                                    // DeviceSelectAction(...) yields a value that is invoked at
                                    // once with (), so each tap both builds and runs the selection
                                    // action.
                                    DeviceSelectAction(detail, context, userViewModel)()
                                },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("${detail.name} ", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("${detail.schoolName} ", fontSize = 11.sp)
                            Text("${detail.className}", fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a colored swatch next to a chart label: "red" and "black" pick those colors, and any other
 * text, such as "yellow", falls back to yellowColor.
 */
@Composable
fun pieBox(color:String) {
    var boxColor = yellowColor
    when(color) {
        "red" -> boxColor = Color.Red
        "black" -> boxColor = Color.Black
    }

    // A 4 dp gap separates the label text from the 10 × 10 dp box.
    Spacer(modifier = Modifier.width(4.dp))
    Box(modifier = Modifier
        .background(boxColor)
        .width(10.dp)
        .height(10.dp)
        .padding(start = 10.dp)
    )
}

/**
 * Dashboard for the logged-in user and the selected device. It shows uptime, reboot count, memory
 * and storage charts, MAC addresses and update timing from the states that refreshGreeting fills.
 */
@Composable
fun Greeting(
    userViewModel: UserViewModel
) {
    val context = LocalContext.current
    // Only the first two labels are read, because each chart builds exactly two entries; the
    // legends are hidden anyway.
    val labels = listOf("Teams", "Locations", "Devices", "People", "Laptops", "Titles", "Flowers", "Bugs", "Windows", "Screens", "Colors", "Bottles", "Cars", "Tricks")
    // The first two colors, yellowColor and black, match the swatches beside the free and used
    // memory labels; spaceColors likewise starts with red and black.
    val memColors = listOf(yellowColor, Color.Black, Color.Yellow, Color.Red, Color.LightGray, Color.Magenta, Color.Cyan, Color.Green, Color.Gray)
    val spaceColors = listOf(Color.Red, Color.Black, Color.Yellow, Color.LightGray, Color.Magenta, Color.Cyan, Color.Green, Color.Gray)

    val monitorData = remember {
        mutableStateOf(
            MonitorData()
        )
    }

    // One identical PieChartData is built for each LegendPosition value, and only memData[0] is
    // drawn. The entries are free bytes and total minus free, recomputed from monitorData on every
    // recomposition. A 3,221,225,472-byte total with 1,200,000,000 free gives slices of 1.2e9 and
    // about 2.02e9.
    val memData = LegendPosition.values().map {
        var entries = listOf(monitorData.value.memFreeNumber.toFloat(), monitorData.value.memTotalNumber.toFloat() - monitorData.value.memFreeNumber)
            .mapIndexed { index, item ->
                PieChartEntry(item, AnnotatedString(labels[index]))
            }
        PieChartData(entries, memColors, LegendPosition.Hidden, CircleShape)
    }

    val spaceData = LegendPosition.values().map {
        var entries = listOf(monitorData.value.spaceFreeNumber.toFloat(), monitorData.value.spaceTotalNumber.toFloat() - monitorData.value.spaceFreeNumber)
            .mapIndexed { index, item ->
                PieChartEntry(item, AnnotatedString(labels[index]))
            }
        PieChartData(entries, spaceColors, LegendPosition.Hidden, CircleShape)
    }

    val macAddress = remember { mutableStateOf("") }
    val mac1Address = remember { mutableStateOf("") }
    val mac2Address = remember { mutableStateOf("") }
    val errorString = remember { mutableStateOf("") }

    // With Unit as its key, the effect runs once when Greeting enters the composition.
    // refreshGreeting receives the state holders and writes into them. Because the coroutine runs
    // in GlobalScope, the empty onDispose does not stop it.
    DisposableEffect(Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            refreshGreeting(
                context,
                macAddress,
                mac1Address,
                mac2Address,
                monitorData,
                errorString
            )
        }
        onDispose {

        }
    }

    Column(
        modifier = Modifier
            .padding(10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The remembered date is overwritten with the current time on every recomposition, so the
        // uptime figure only advances when Greeting recomposes.
        val current = remember { mutableStateOf(Date()) }
        current.value = Date()
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, 0)
        // Seconds since initTime plus deviceOnlineTime. For example, 90 s elapsed with
        // deviceOnlineTime 3600 gives 3690, which timeString shows as 1 hour, 1 minute and 30
        // seconds.
        var currentTimeDiff = (current.value.getTime() - initTime.getTime()) / 1000 + deviceOnlineTime

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("開機時間", color = Color.Black, fontSize = 13.sp)
                Text(timeString(currentTimeDiff), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("開機次數", color = Color.Black, fontSize = 13.sp)
                // Reboot count as held by the view model.
                Text("${userViewModel.rebootTime}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("已登入", fontSize = 13.sp)
                // The !! relies on the screen choice in onCreate, which only shows Greeting once
                // userViewModel.data is set.
                Text("${userViewModel.data!!.data.username}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("裝置名稱", fontSize = 13.sp)
                // Reads the top-level device, while onCreate's screen choice checks
                // userViewModel.device, so both must be set before Greeting appears.
                Text("${device!!.name}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Logout runs clearSession on the main thread in GlobalScope, outside the
                // composition's lifetime.
                Button(
                    onClick = { GlobalScope.launch(Dispatchers.Main) {
                        clearSession(userViewModel, context)
                    } },
                    modifier = Modifier
                        .width(100.dp)
                        .height(50.dp)
                        .padding(5.dp)
                    ,
                    shape = RoundedCornerShape(30),
                    colors = ButtonDefaults
                        .buttonColors(
                            backgroundColor = yellowColor
                        )
                ) {
                    buttonText()
                }
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both surfaces take weight 1f, so memory and storage split the row width equally.
            Surface(
                modifier = Modifier
                    .background(Color.White)
                    .weight(1f)
                    .padding(15.dp),
                shape = RoundedCornerShape(10.dp),
                elevation = 10.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("全部記憶體 ${monitorData.value.memTotal}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("可用記憶體 ${monitorData.value.memFree}", fontSize = 11.sp)
                        pieBox("yellow")
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("已用記憶體 ${monitorData.value.memUsed}", fontSize = 11.sp)
                        pieBox("black")
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Any index would draw the same chart, since every entry in memData uses
                        // the hidden legend.
                        PieChart(memData[0])
                    }
                }
            }
            Surface(
                modifier = Modifier
                    .background(Color.White)
                    .weight(1f)
                    .padding(top = 15.dp, start = 15.dp, bottom = 15.dp, end = 15.dp),
                shape = RoundedCornerShape(10.dp),
                elevation = 10.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("全部儲存空間 ${monitorData.value.spaceTotal}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("可用儲存空間 ${monitorData.value.spaceFree}", fontSize = 11.sp)
                        pieBox("red")
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("已用儲存空間 ${monitorData.value.spaceUsed}", fontSize = 11.sp)
                        pieBox("black")
                    }
                    // Drawn straight into the column, without the padded Box that holds the memory
                    // chart.
                    PieChart(spaceData[0])
                }
            }
        }
        Text(
            "安卓版本 ${monitorData.value.android_version}",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // The MAC addresses come from their own states filled by refreshGreeting, not from
        // monitorData.
        Text(
            "Ethernet MAC位址 ${mac1Address.value}",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Text(
            "WIFI MAC位址 ${mac2Address.value}",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // Both values are seconds passed through timeString; for example, a period of 21600
        // renders as 6 hours with no minute or second part.
        Text(
            "更新頻率 " + timeString(userViewModel.periodToWrite) + ", 上次更新 " + timeString(userViewModel.timeToWrite) + " 前",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // errorString holds errors from refreshGreeting, while monitorData.errorString below comes
        // from the loaded data itself.
        Text(
            "${errorString.value}",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Text(
            "${monitorData.value.errorString}",
            modifier = Modifier.fillMaxWidth(),
            color = Color.LightGray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Each small composable from here on wraps one fixed Text used as a field label, placeholder or
 * button caption, keeping those strings out of the screen layouts.
 */
@Composable
fun emailLabel() {
    Text("帳號")
}

@Composable
fun emailPlaceholder() {
    Text("請輸入帳號")
}

/**
 * Label and placeholder for Login's password field.
 */
@Composable
fun passwordLabel() {
    Text("密碼")
}

@Composable
fun passwordPlaceholder() {
    Text("請輸入密碼")
}

/**
 * Label and placeholder for the DeviceList search field.
 */
@Composable
fun keywordLabel() {
    Text("搜尋")
}

@Composable
fun keywordPlaceholder() {
    Text("裝置名稱、學校或班級")
}

/**
 * Caption inside the logout Button in Greeting.
 */
@Composable
fun buttonText() {
    Text("登出")
}
