package app.push.base

/** The kinds of server push, by the name the Dart side gets as pushType. */
enum class MessageType(val typeName: String) {
    CampaignAndNews("CampaignAndNews"),
    DeepLink("DeepLink"),
    MaidoInformation("MaidoInformation"),
    MessageOnly("MessageOnly"),
    Questionnaire("Questionnaire"),
    Reservation("Reservation");

    companion object {
        fun fromTypeName(typeName: String): MessageType? = values().firstOrNull { it.typeName == typeName }
    }
}
