/*
 * Turns interface keys into display text in Russian or English, chosen once from the default
 * locale's language when the Strings object is first used. Callers elsewhere in the package go
 * through the top-level str, which forwards to Strings.str. That method looks the key up in dict,
 * picks one half of the pair, and formats it only when arguments were passed. stateKey builds a
 * key from a Model state name, so a state such as "connecting" reads "state_connecting" from the
 * same table. Both ru and dict are fixed at object initialization, so a later change to the
 * default locale does not switch the language.
 */
package app.planb.vpn.desktop

import java.util.Locale

/**
 * Все строки интерфейса в одном месте, на двух языках. Язык выбирается по
 * локали по умолчанию. Форматируемые строки (с «%s», «%d») получают аргументы через [str].
 */
object Strings {

    /** Берёт текст по ключу: для строки с форматом подставляет аргументы; неизвестный ключ возвращается как есть. */
    fun str(key: String, vararg args: Any?): String {
        // The elvis operator returns early, so a missing key comes back unchanged and any
        // arguments are ignored. For example, str(stateKey("paused")) returns "state_paused",
        // because the table has no such entry. This also shows a key with a typo as raw text
        // rather than failing, which is the only visible sign that an entry is missing.
        val tpl = dict[key] ?: return key
        // A Pair holds the Russian text first and the English text second. Any language code other
        // than "ru" gets the English text, so "de" or "uk" both show English. Because ru is read
        // once, every call in the process uses the same side of each pair.
        val chosen = if (ru) tpl.first else tpl.second
        // String.format runs only when arguments are present. A template called without arguments
        // is returned verbatim, including its placeholders: str("update_loading") shows "%d%%"
        // literally, while str("update_loading", 42) gives "Downloading the update… 42%" in
        // English, with "%%" collapsing to one percent sign. Likewise str("ping_ms", 37) gives "37
        // ms" or "37 мс". The arguments must match the placeholders. A String passed for "%d"
        // throws IllegalFormatConversionException, and too few arguments throw
        // MissingFormatArgumentException. Extra arguments are silently ignored.
        return if (args.isEmpty()) chosen else chosen.format(*args)
    }

    /** true — показываем русский, иначе английский. */
    private val ru: Boolean = Locale.getDefault().language == "ru"

    /** Ключ → Pair(русский, английский). */
    private val dict: Map<String, Pair<String, String>> = mapOf(
        "app_name" to ("Plan B VPN" to "Plan B VPN"),
        "enter_code" to ("Введите код доступа, который вам выдали" to "Enter the access code you were given"),
        "connect" to ("Подключиться" to "Connect"),
        "disconnect" to ("Отключить" to "Disconnect"),
        "state_on" to ("Подключено" to "Connected"),
        "state_off" to ("Отключено" to "Disconnected"),
        "state_connecting" to ("Подключаю…" to "Connecting…"),
        "state_disconnecting" to ("Отключаю…" to "Disconnecting…"),
        "swipe_connect" to ("проведите вправо →" to "slide right →"),
        "swipe_disconnect" to ("← проведите, чтобы отключить" to "← slide left to turn off"),
        "swipe_wait" to ("несколько секунд…" to "a few seconds…"),
        "ping_ms" to ("%d мс" to "%d ms"),
        "ping_wait" to ("меряю пинг…" to "measuring ping…"),
        "ping_none" to ("сервер не отвечает" to "server is not responding"),
        "ping_caption" to ("пинг до сервера" to "ping to server"),
        "made_in" to ("made in" to "made in"),
        "state_reconnecting" to ("Переподключаюсь…" to "Reconnecting…"),
        "msg_lost" to ("Связь пропала — восстанавливаю. Если не выходит, отключите и подключите снова." to "The connection dropped — restoring it. If it does not come back, disconnect and connect again."),
        "tray_open" to ("Открыть Plan B VPN" to "Open Plan B VPN"),
        "tray_quit" to ("Выйти (VPN выключится)" to "Quit (turns the VPN off)"),
        "hint_rights" to ("Один раз система спросит пароль администратора — чтобы поставить службу туннеля. Дальше без пароля." to "Just once, the system will ask for an administrator password to install the tunnel service. No password after that."),
        "rights_prompt_mac" to ("Plan B VPN ставит службу туннеля — пароль нужен один раз." to "Plan B VPN is installing its tunnel service — the password is needed only once."),
        "ks_off_mac" to ("выкл. — если туннель упадёт, интернет пойдёт напрямую" to "off — if the tunnel drops, traffic goes direct"),
        "ks_on_mac" to ("вкл. — без туннеля нет интернета; локальная сеть работает" to "on — no internet without the tunnel; the local network keeps working"),
        "msg_code_gone" to ("Этот код больше не действует. Введите новый." to "This code no longer works. Enter a new one."),
        "msg_code_disabled" to ("Доступ приостановлен. Обратитесь к администратору." to "Access is paused. Contact your administrator."),
        "msg_too_often" to ("Слишком часто. Подождите минуту и попробуйте снова." to "Too many attempts. Wait a minute and try again."),
        "msg_server_error" to ("Сервер ответил ошибкой." to "The server returned an error."),
        "msg_code_in_use" to ("Этот код уже работает на другом устройстве. Один код — одно устройство." to "This code is already working on another device. One code — one device."),
        "msg_no_network" to ("Не получилось связаться с сервером. Проверьте интернет." to "Could not reach the server. Check your internet."),
        "msg_no_rights" to ("Без пароля администратора подключиться нельзя." to "Connecting needs the administrator password."),
        "msg_no_way" to ("Пробиться не удалось. Проверьте интернет и попробуйте ещё раз." to "Could not get through. Check your internet and try again."),
        "msg_no_backup" to ("Сервер не прислал настроек для этого способа." to "The server sent no settings for this method."),
        "done" to ("Готово" to "Done"),
        "cancel" to ("Отмена" to "Cancel"),
        "diag_send" to ("Отправить журнал разработчику" to "Send the log to the developer"),
        "diag_sending" to ("Отправляю журнал…" to "Sending the log…"),
        "diag_sent" to ("Журнал отправлен, номер %s" to "Log sent, number %s"),
        "diag_failed" to ("Журнал не отправился. Проверьте интернет." to "The log was not sent. Check your internet."),
        "hint_rights_win" to ("Один раз Windows попросит разрешить изменения — чтобы поставить службу туннеля. Дальше без вопросов." to "Just once, Windows will ask you to allow changes to install the tunnel service. No prompts after that."),
        "msg_slow_adapter" to ("Windows заводит сетевой адаптер — на некоторых компьютерах это занимает до минуты." to "Windows is setting up the network adapter — on some computers this takes up to a minute."),
        "msg_no_rights_win" to ("Без разрешения администратора подключиться нельзя." to "Connecting needs administrator permission."),
        "ks_title" to ("Блокировать трафик мимо VPN" to "Block traffic outside the VPN"),
        "ks_off" to ("выкл. — RDP и локальная сеть работают" to "off — RDP and the local network keep working"),
        "ks_on" to ("вкл. — без туннеля нет интернета; RDP только из локальной сети" to "on — no internet without the tunnel; RDP from the local network only"),
        "ks_apps" to ("только когда через VPN идут все приложения" to "only when all apps go through the VPN"),
        "apps_plate" to ("Приложения через VPN" to "Apps through the VPN"),
        "apps_plate_all" to ("все идут через VPN" to "all go through the VPN"),
        "apps_plate_only" to ("только %s, прочие напрямую" to "only %s, the rest go direct"),
        "apps_title" to ("Какие приложения пускать через VPN" to "Which apps go through the VPN"),
        "apps_all" to ("Все приложения" to "All apps"),
        "apps_only" to ("Только выбранные" to "Only selected apps"),
        "apps_note" to ("Остальные программы идут напрямую, без VPN." to "Other programs go direct, without the VPN."),
        "apps_empty" to ("Пока ничего не выбрано." to "Nothing selected yet."),
        "apps_common" to ("Частые" to "Common"),
        "apps_running" to ("Выбрать из запущенных…" to "Pick from running programs…"),
        "apps_browse" to ("Выбрать файл программы…" to "Choose a program file…"),
        "apps_running_title" to ("Запущенные программы" to "Running programs"),
        "apps_running_none" to ("Запущенных программ не нашлось." to "No running programs found."),
        "update_ready" to ("Вышла версия %s" to "Version %s is out"),
        "update_install" to ("Обновить" to "Update"),
        "update_loading" to ("Загружаю обновление… %d%%" to "Downloading the update… %d%%"),
        "msg_update_failed" to ("Не получилось обновиться. Попробуйте позже." to "The update failed. Try again later."),
        "msg_other_vpn" to ("На компьютере уже работает другой VPN (например, AmneziaVPN). Выключите его совсем — два туннеля мешают друг другу." to "Another VPN is already running on this computer (e.g. AmneziaVPN). Turn it off completely — two tunnels get in each other's way."),
        "disclosure_title" to ("Перед подключением" to "Before you connect"),
        "disclosure_intro" to ("Plan B VPN направляет сетевой трафик этого компьютера через зашифрованный туннель, которым управляет Harbor Example Co." to "Plan B VPN routes the network traffic of this computer through an encrypted tunnel run by Harbor Example Co."),
        "disclosure_collect" to ("Что приложение отправляет нам" to "What the app sends us"),
        "disclosure_collect_1" to ("Код доступа, который вы вводите, — по нему сервер выдаёт нужный профиль." to "The access code you enter, so the server knows which profile to issue."),
        "disclosure_collect_2" to ("Случайный признак, созданный на этом компьютере при первом запуске. Это не признак железа." to "A random identifier created on this computer at first launch. It is not a hardware ID."),
        "disclosure_collect_3" to ("Пока туннель поднят, шлюз видит ваш текущий IP-адрес. Это не записывается в историю." to "While the tunnel is up, our gateway sees your current IP address. It is not written down as history."),
        "disclosure_never" to ("Чего мы не собираем" to "What we never collect"),
        "disclosure_never_1" to ("Сайты, которые вы открываете, запросы DNS и содержимое трафика — ничего из этого не записывается." to "The sites you open, your DNS queries and the contents of your traffic — none of it is recorded."),
        "disclosure_never_2" to ("Ни имени, ни почты, ни телефона, ни местоположения, ни рекламных идентификаторов." to "No name, email, phone number or location, and no advertising identifiers."),
        "disclosure_agree" to ("Понятно, согласен" to "I understand and agree"),
    )
}

/** [Strings.str] for every file of the package. */
fun str(key: String, vararg args: Any?): String = Strings.str(key, *args)

/** The Strings key of a [Model.state]: "on" → "state_on". */
fun stateKey(state: String): String = "state_$state"
