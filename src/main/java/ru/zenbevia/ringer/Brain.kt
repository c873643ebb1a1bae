/*
 * Turns a spoken Russian phrase into an Action. local tries fixed regexes in priority order:
 * missed calls, reminder, callback, read SMS, reply, call, SMS, then open. Spoken names are
 * resolved through find, which scores contacts by exact word, stem, prefix and nickname matches.
 * server sends contact names plus recent call and SMS context to Net.assistant and maps the JSON
 * reply back through the same resolution. understand runs local first and asks the server only
 * when the local result resolved nothing or is unknown.
 */
package ru.zenbevia.ringer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальное понимание речи + серверный помощник.
 * Здесь только детерминированные действия; неоднозначное уходит на сервер.
 */
object Brain {

    /**
     * stem strips the first ending in this order that matches, so "сергея" loses "я" and becomes
     * "серге".
     */
    private val endings = listOf(
        "ого",
        "его",
        "ому",
        "ему",
        "ой",
        "ей",
        "ий",
        "ый",
        "ая",
        "ую",
        "ом",
        "ем",
        "ым",
        "им",
        "а",
        "я",
        "у",
        "ю",
        "е",
        "и",
        "ы",
        "ь",
        "й",
    )

    /**
     * Keys are the forms produced by key(); values are prefixes of full names. For example, "саша"
     * gives key "саш", which maps to "алекс" and so matches "александр".
     */
    private val nick = mapOf(
        "саш" to "алекс",
        "шур" to "алекс",
        "леш" to "алекс",
        "дим" to "дмитр",
        "мит" to "дмитр",
        "сереж" to "серг",
        "вов" to "владим",
        "волод" to "владим",
        "вас" to "васил",
        "пет" to "петр",
        "ван" to "иван",
        "кол" to "никол",
        "миш" to "михаил",
        "паш" to "павел",
        "жен" to "евген",
        "тан" to "татьян",
        "лен" to "елен",
        "ол" to "ольг",
        "кат" to "екатер",
        "маш" to "мари",
        "наст" to "анаст",
        "юл" to "юли",
        "свет" to "светлан",
        "над" to "надежд",
        "люд" to "людмил",
        "гал" to "галин",
        "ир" to "ирин",
        "тол" to "анатол",
        "кост" to "констант",
        "гриш" to "григор",
        "тем" to "артем",
        "лиз" to "елизав",
        "даш" to "дар",
        "ксюш" to "ксени",
        "гош" to "георг",
        "вит" to "викт",
    )

    /**
     * Query words dropped before scoring, so "мне маше" is scored as "маше" alone.
     */
    private val filler = setOf(
        "мне",
        "мой",
        "моя",
        "моей",
        "моему",
        "моего",
        "пожалуйста",
        "контакт",
        "контакта",
        "номер",
        "телефон",
    )

    /**
     * minutes scans this map in order and takes the first whole-word hit.
     */
    private val numbers = mapOf(
        "одну" to 1, "одна" to 1, "две" to 2, "два" to 2, "три" to 3,
        "четыре" to 4, "пять" to 5, "шесть" to 6, "семь" to 7, "восемь" to 8,
        "девять" to 9, "десять" to 10, "пятнадцать" to 15, "двадцать" to 20,
        "тридцать" to 30, "сорок" to 40, "пятьдесят" to 50,
    )

    private val callRe = Regex(
        """^(?:алло |эй |рингер )?(?:пожалуйста )?(?:позвони(?:ть)?|набери|набрать|звони|вызови|звякни|соедини с|позвоните|сделай звонок)\s+(.+)$""",
    )
    private val smsRe = Regex(
        """^(?:пожалуйста )?(?:напиши|написать|отправь|отправить|пошли|скинь|сообщи)\s+(?:смс |sms |эсэмэс |сообщение |смску )?(.+)$""",
    )
    private val replyRe = Regex("""^(?:пожалуйста )?ответ(?:ьте|ить|ь)(?: (?:ему|ей|им))?(?: что)? (.+)$""")
    /**
     * Group 1 is lazy so that a trailing time phrase lands in group 2. With no time word, group 2
     * is empty and minutes("") yields 60.
     */
    private val remindRe = Regex(
        """напомни(?:те)?(?: мне)? (?:перезвонить|позвонить|набрать) (.+?)(?: ((?:через|завтра|послезавтра|сегодня|в|во|после|утром|днем|вечером|ночью)(?: .*)?))?$""",
    )
    private val readRe = Regex(
        """(прочитай|прочти|зачитай|что (?:мне )?(?:пишет|написал|написала|пишут)|последнее (?:смс|сообщение)|новые сообщения|кто (?:мне )?написал)""",
    )
    private val missedRe = Regex("""(кто (?:мне )?звонил|пропущенн)""")

    /**
     * Keeps letters, digits, '+' and whitespace, turns everything else into spaces, then collapses
     * runs of spaces. For example, "Позвони Алёне!" becomes "позвони алене".
     */
    fun norm(s: String): String {
        var t = s.lowercase().replace('ё', 'е')
        t = t.replace(Regex("""[^\p{L}\d+\s]"""), " ")
        t = t.replace(Regex("""\s+"""), " ").trim()
        return t
    }

    fun stem(w: String): String {
        for (e in endings) {
            // An ending is stripped only if at least 3 letters remain. So "ивана" becomes "иван",
            // while "иван" stays unchanged.
            if (w.endsWith(e) && w.length - e.length >= 3) return w.dropLast(e.length)
        }
        return w
    }

    /**
     * Short words lose only their last letter, so "петя" becomes "пет", which is a key in nick.
     */
    private fun key(w: String): String = if (w.length <= 4) w.dropLast(1) else stem(w)

    /** Контакты, подходящие под произнесённое имя/номер, по убыванию. */
    fun find(contacts: List<Contact>, q: String): List<Contact> {
        val words = norm(q).split(' ').filter { it.length >= 2 && it !in filler }
        if (words.isEmpty()) return emptyList()
        // Digits are taken from the raw query. Five or more switch to number matching on the last
        // 10 digits, and those hits are returned without scoring or sorting.
        val digits = q.filter { it.isDigit() }
        if (digits.length >= 5) {
            val tail = digits.takeLast(10)
            return contacts.filter { c -> c.numbers.any { numKey(it).endsWith(tail) } }
        }
        var top = 0.0
        val scored = contacts.map { c ->
            val names = norm(c.name).split(' ').filter { it.isNotEmpty() }
            var total = 0.0
            var missing = 0
            for (w in words) {
                val s = stem(w)
                // Each query word scores the best tier over all of the contact's name words.
                // Within when, the first true branch wins.
                val best = if (names.isEmpty()) {
                    0.0
                } else {
                    names.maxOf { fw ->
                        when {
                            fw == w -> 3.0
                            stem(fw) == s -> 2.6
                            s.length >= 3 && fw.startsWith(s) -> 2.0
                            // Short-form match: both words have 3–4 letters and agree except for
                            // their last letter.
                            w.length in 3..4 && fw.length in 3..4 &&
                                key(w) == key(fw) -> 2.4

                            key(w).let { nick[it] != null && fw.startsWith(nick[it]!!) } -> 1.9
                            // Weakest tier: the stems share their first 4 letters.
                            s.length >= 4 && fw.length >= 4 && stem(fw).startsWith(s.take(4)) -> 1.2
                            else -> 0.0
                        }
                    }
                }
                total += best
                if (best == 0.0) missing++
            }
            // Each unmatched query word costs 1.5 and a starred contact gains 0.3. For "саша
            // петров" against "Александр Петров", the nickname match gives 1.9 and the exact match
            // gives 3.0, so the score is 4.9. A zero total stays zero even for starred contacts.
            val actual = if (total == 0.0) 0.0 else total - missing * 1.5 + (if (c.starred) 0.3 else 0.0)
            if (actual > top) top = actual
            c to actual
        }
        // A lone nickname match (1.9) is the weakest result still accepted.
        if (top < 1.9) return emptyList()
        // Keeps contacts within 0.25 of the best score, strongest first, at most 5.
        return scored.filter { it.second >= top - 0.25 }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(5)
    }

    fun minutes(s: String): Int {
        val t = norm(s)
        // Worked values: "через полчаса" gives 30, "через 15 минут" gives 15, "через два часа"
        // gives 120, "завтра" gives 1440, and text with no unit or number gives 60.
        if (t.contains("полчаса")) return 30
        if (Regex("""полтора час""").containsMatchIn(t)) return 90
        var n = Regex("""\d+""").find(t)?.value?.toIntOrNull()
        if (n == null) {
            for ((k, v) in numbers) {
                // The letter lookarounds stop "два" from matching inside "двадцать".
                if (Regex("(?<![а-я])" + k + "(?![а-я])").containsMatchIn(t)) {
                    n = v
                    break
                }
            }
        }
        return when {
            // "час" is checked before "мин", so a phrase containing both is read as hours.
            t.contains("час") -> 60 * (n ?: 1)
            t.contains("мин") -> n ?: 10
            t.contains("завтра") || t.contains("сутк") -> 1440
            else -> n ?: 60
        }
    }

    /** Локальный разбор — без сети. */
    fun local(c: Context, said: String): Action {
        val t = norm(said)
        val contacts = Data.contacts(c)
        if (t.isEmpty()) return Action("unknown")

        // Missed-call questions are checked first and need no contact lookup.
        if (missedRe.containsMatchIn(t)) return Action("missed")

        // напоминалка.
        val rem = remindRe.find(t)
        if (rem != null) {
            // The person text from the reminder goes through person so it can resolve to a
            // contact, a raw number or a list of choices.
            val who = rem.groupValues[1]
            val m = minutes(rem.groupValues[2])
            return person(contacts, who, Action("remind", minutes = m, target = who))
        }

        // перезвон.
        if (Regex("""^(?:перезвони|перезвонить)(?: (?:последнему|ему|ей|тому кто звонил|обратно))?$""")
                .matches(t)
        ) {
            val recent = Data.calls(c, 30)
            // Prefers the first missed entry among Data.calls(c, 30); otherwise takes the first of
            // Data.calls(c, 5).
            val call = recent.find { it.missed } ?: Data.calls(c, 5).firstOrNull()
                ?: return Action("say", say = "Звонков ещё не было")
            val who = Data.byNumber(c, call.number)
            val display = who?.name ?: prettyNumber(call.number)
            return Action(
                "call", who,
                number = call.number,
                target = display,
            )
        }

        if (readRe.containsMatchIn(t)) {
            // The sender named after "от" or "пишет" is optional. Without one, the target and
            // number stay empty.
            val who = Regex("""(?:от|пишет|написал|написала)\s+(.+)$""").find(t)?.groupValues?.get(1)
            val c0 = who?.let { find(contacts, it).firstOrNull() }
            val num = c0?.main ?: ""
            return Action("read_sms", c0, number = num, target = who ?: "")
        }

        replyRe.find(t)?.let { m ->
            val last = Data.lastIncoming(c)
                ?: return Action("say", say = "Входящих сообщений нет")
            val who = Data.byNumber(c, last.address)
            // The reply text is cut from the raw utterance to keep its original case and
            // punctuation. The normalized group is used when nothing follows the verb. The
            // lookaheads make "ему" and "что" match only as whole words.
            var text = said.substringAfterRegex(Regex("""(?iu)ответ(?:ьте|ить|ь)(?:\s+(?:ему|ей|им)(?![а-яё]))?[\s,:—-]*(?:что(?![а-яё])[\s,:]*)?""")) ?: m.groupValues[1]
            text = cap(text)
            return Action(
                "sms", who,
                number = last.address,
                text = text,
                target = who?.name ?: prettyNumber(last.address),
            )
        }

        // «набери Иванову ...» / «набери +7...»
        callRe.find(t)?.let { m ->
            var who = m.groupValues[1]
            who = who.removePrefix("на номер ").removePrefix("по номеру ").trim()
            // Drops a trailing phone-type phrase or "пожалуйста" so these words are not scored as
            // part of the name.
            who = who.replace(Regex("""\s+(на (?:мобильный|сотовый|рабочий|домашний)|пожалуйста)$"""), "")
            return person(contacts, who, Action("call", target = who))
        }

        // «напиши Иванову привет»
        smsRe.find(t)?.let { m ->
            val body = m.groupValues[1]
            // The body gets a leading space so the separator can match at position 0. The check
            // range.first > 1 then requires a non-empty name before it. For "маше что опоздаю",
            // the name is "маше" and the text is "Опоздаю".
            val colon = Regex("""[,:]?\s+что\s+|:\s+""").find(" $body")
            if (colon != null && colon.range.first > 1) {
                val who = (" $body").substring(0, colon.range.first).trim()
                val text = cap(original(said, (" $body").substring(colon.range.last + 1).trim()))
                return person(contacts, who, Action("sms", text = text, target = who))
            }
            // With no separator, the first two words are tried as the name, then the first word
            // alone. The two-word name is kept only if the first word alone gives a different hit
            // count, or the two words give exactly one hit.
            val words = body.split(' ')
            for (take in listOf(2, 1)) {
                if (words.size > take) {
                    val who = words.take(take).joinToString(" ")
                    val hits = find(contacts, who)
                    if (hits.isNotEmpty() && (
                            take == 1 || find(
                                contacts,
                                words[0],
                            ).size != hits.size || hits.size == 1
                            )
                    ) {
                        val text = cap(
                            original(said, words.drop(take).joinToString(" ")),
                        )
                        return person(contacts, who, Action("sms", text = text, target = who))
                    }
                }
            }
        }

        Regex("""^(?:пожалуйста )?(?:открой|покажи)(?: контакт| карточку)? (.+)$""").find(t)?.let { m ->
            return person(contacts, m.groupValues[1], Action("open", target = m.groupValues[1]))
        }
        return Action("unknown")
    }

    private fun String.substringAfterRegex(r: Regex): String? {
        val m = r.find(this) ?: return null
        val rest = this.substring(m.range.last + 1).trim()
        return rest.ifBlank { null }
    }

    private fun original(said: String, lowered: String): String {
        // The raw span is used only when normalizing did not change the length, so indexes in both
        // strings line up. Otherwise the lowercase text is returned.
        val idx = norm(said).lastIndexOf(lowered)
        return if (idx >= 0 && said.length == norm(said).length) {
            said.substring(idx, idx + lowered.length)
        } else {
            lowered
        }
    }

    private fun cap(s: String): String {
        val t = s.trim()
        return if (t.isEmpty()) t else t[0].uppercase() + t.substring(1)
    }

    private fun person(contacts: List<Contact>, who: String, a: Action): Action {
        val digits = who.filter { it.isDigit() }
        // A query with five or more digits and no contact match becomes a direct number, and the
        // typed digits are kept.
        if (digits.length >= 5 && find(contacts, who).isEmpty()) {
            return Action(a.kind, null, digits, a.text, a.minutes, a.say, prettyNumber(digits))
        }
        val hits = find(contacts, who)
        return when {
            // One hit binds the contact, several become choices, and none leaves the number empty
            // while keeping the spoken target.
            hits.size == 1 -> a.with(hits[0])
            hits.size > 1 -> Action(a.kind, null, "", a.text, a.minutes, a.say, a.target, hits)
            else -> Action(a.kind, null, "", a.text, a.minutes, a.say, a.target)
        }
    }

    fun server(c: Context, said: String): Action? {
        // Returns null when not linked or when the request throws; understand then keeps the local
        // result.
        if (!Prefs.linked(c)) return null
        val contacts = Data.contacts(c)
        val names = JSONArray()
        // Sends at most 800 contact names, with the last 8 calls and the last incoming SMS as
        // context.
        contacts.take(800).forEach { names.put(it.name) }
        val ctx = JSONObject()
        val rc = JSONArray()
        Data.calls(c, 8).forEach { call ->
            rc.put(
                JSONObject().put("name", Data.nameOf(c, call.number))
                    .put("missed", call.missed).put("incoming", call.incoming)
                    .put("at", Ui.shortTime(call.date)),
            )
        }
        ctx.put("recent_calls", rc)
        Data.lastIncoming(c)?.let { sms ->
            ctx.put("last_sms_from", Data.nameOf(c, sms.address))
                .put("last_sms_at", Ui.shortTime(sms.date))
        }
        val r = try {
            Net.assistant(c, said, names, ctx)
        } catch (e: Exception) {
            return null
        }
        val action = r.optString("action", "unknown")
        val name = r.optString("name")
        val number = r.optString("number")
        var a = Action(
            kind = action,
            contact = null,
            number = number,
            text = r.optString("text"),
            minutes = r.optInt("minutes", 60),
            say = r.optString("say"),
            target = r.optString("target").ifBlank { name },
        )
        if (action in setOf("call", "sms", "remind", "open", "read_sms") &&
            (name.isNotBlank() || number.isNotBlank())
        ) {
            // An exact name match must be unique to bind directly. Otherwise the name, or the
            // number if the name is blank, goes through person.
            val exact = contacts.filter { it.name == name }
            if (exact.size == 1) return a.with(exact[0])
            a = person(contacts, name.ifBlank { number }, a)
        }
        return a
    }

    /** Полная цепочка: локально; при неуверенности — сервер. */
    fun understand(c: Context, said: String): Action {
        val local = local(c, said)
        // missed, read_sms and say count as confident as they stand. Other kinds need a bound
        // contact, a number or choices.
        val confident = local.kind in setOf("missed", "read_sms", "say") ||
            local.contact != null || local.number.isNotBlank() ||
            local.choices.isNotEmpty()
        if (!confident || local.kind == "unknown") {
            val remote = server(c, said)
            // The remote answer wins unless it is "unknown" while the local kind was something
            // else.
            if (remote != null && !(
                    remote.kind == "unknown" &&
                            local.kind != "unknown"
                    )
            ) {
                return remote
            }
        }
        return local
    }
}
