/*
 * Drives WaCaptureService with WhatsApp-shaped notifications and checks what WaCapture keeps. That
 * covers one inbox entry per sender, the contact batch and quiet notification from auto-save, the
 * masked shapes, and which notifications are skipped. Capture starts off and contacts ungranted,
 * so each test turns on what it needs and reads state back through WaCapture.list and
 * WaCapture.shapes.
 */
package expo.modules.wacapture

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.ContentProviderResult
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

@RunWith(RobolectricTestRunner::class)
class WaCaptureServiceTest {
  private val service = Robolectric.setupService(WaCaptureService::class.java)
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun post(vararg sbn: StatusBarNotification) = sbn.forEach { service.onNotificationPosted(it) }
  private fun inbox() = WaCapture.list(app)
  private fun keys() = inbox().map { it["key"] }
  /** The values of each row of the last contact batch, with the new raw contact as id 1. */
  private fun savedContact() =
    shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).map {
      // Resolves the back reference to the raw-contact insert using one fake result whose id is 1,
      // so each row's ContentValues can be read.
      it.resolveValueBackReferences(arrayOf(ContentProviderResult(Uri.parse("content://contacts/1"))), 1)!!
    }
  private fun grantContacts() =
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
  /**
   * Makes the shadow resolver answer any query on this uri with one row, so that lookup finds a
   * match.
   */
  private fun known(uri: Uri) = shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
    override fun getCount() = 1
    override fun close() {}
  })

  @Test fun capturesAnUnknownSenderIntoTheInbox() {
    turnCaptureOn()
    post(whatsApp("Ana", "first", chat = "15551234567@s.whatsapp.net"))
    post(whatsApp("Ana", "x".repeat(200), chat = "15551234567@s.whatsapp.net"))

    // Both posts share a chat id, so they merge into one entry. It has count 2, the newer text cut
    // to 140 characters, and saved false because contacts were not granted.
    val entry = inbox().single()
    assertEquals("+15551234567", entry["key"])
    assertEquals("+15551234567", entry["phone"])
    assertEquals("Ana", entry["name"])
    assertEquals("x".repeat(140), entry["text"])
    assertEquals("business", entry["source"])
    assertEquals(2, entry["count"])
    assertTrue((entry["first"] as Long) <= (entry["last"] as Long))
    assertEquals(false, entry["saved"])
  }

  @Test fun autoSavesANewNumberOnceAndPostsAQuietNotification() {
    turnCaptureOn()
    grantContacts()
    post(whatsApp("+1 555 123 4567", "Need a quote"))

    // The first operation inserts the raw contact; the next three are the name, phone and note
    // rows.
    val values = savedContact().drop(1)
    assertEquals(3, values.size)
    // A sender whose title is a number gets the prefix, "Customer" and the number's last four
    // digits.
    assertEquals("WC Customer 4567", values[0].getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
    assertEquals("+15551234567", values[1].getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))
    assertEquals("Saved by PrireNor from WhatsApp", values[2].getAsString(ContactsContract.CommonDataKinds.Note.NOTE))
    assertEquals(true, inbox().single()["saved"])

    val n = shadowOf(nm).allNotifications.single()
    assertEquals("Customer saved", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(com.prirenor.app.R.drawable.notification_icon, n.smallIcon.resId)
    assertEquals(Uri.parse("prirenor://wa-saver"), shadowOf(n.contentIntent).savedIntent.data)

    // Saved once: a second message from the saved number saves and notifies nothing more.
    nm.cancelAll()
    // The same number again only raises the count: no second save and no second notification.
    post(whatsApp("+1 555 123 4567", "Still there?"))
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertEquals(2, inbox().single()["count"])
  }

  @Test fun keepsTheNewestTenMaskedShapes() {
    turnCaptureOn()
    post(whatsApp("Ana 42", chat = "15551234567@s.whatsapp.net"))
    assertEquals(
      "w4b  cat=msg  id=99999999999@s.whatsapp.net  title=a 99  people=  senders=  group=false",
      WaCapture.shapes(app).single()
    )
    // Shapes are recorded for this package even though personal capture is off. Eleven posts push
    // out the first shape, leaving the newest ten.
    repeat(11) { post(whatsApp("Bo $it", pkg = "com.whatsapp")) }
    val shapes = WaCapture.shapes(app)
    assertEquals(10, shapes.size)
    assertTrue(shapes.all { it.startsWith("wa ") })
  }

  @Test fun capturesOnlyWhatTheTogglesAllow() {
    post(whatsApp("Ana"))
    assertTrue(inbox().isEmpty())
    assertTrue(WaCapture.shapes(app).isEmpty())

    turnCaptureOn()
    // Another app leaves no trace, while the personal package, with its toggle off, leaves a shape
    // but no entry.
    post(whatsApp("Ana", pkg = "com.example.chat"), whatsApp("Bo", pkg = WaCapture.PERSONAL))
    assertTrue(inbox().isEmpty())
    assertEquals(1, WaCapture.shapes(app).size)

    turnCaptureOn(business = false, personal = true)
    post(whatsApp("Ana"), whatsApp("Bo", pkg = WaCapture.PERSONAL))
    assertEquals("personal", inbox().single()["source"])
  }

  @Test fun skipsNotificationsThatAreNotOneToOneMessages() {
    turnCaptureOn()
    post(
      whatsApp("Ana", flags = Notification.FLAG_GROUP_SUMMARY),
      whatsApp("Bo", flags = Notification.FLAG_ONGOING_EVENT),
      whatsApp("Cy", category = Notification.CATEGORY_CALL),
      whatsApp("Team", chat = "1203630@g.us"),
      whatsApp("Family") { groupMessage("Dee") },
      whatsApp("WhatsApp Web"),
      whatsApp("")
    )
    assertTrue(inbox().isEmpty())

    post(whatsApp("Eve", category = Notification.CATEGORY_MISSED_CALL))
    assertEquals(listOf("name:eve"), keys())
  }

  @Test fun findsTheNumberAndTheName() {
    turnCaptureOn()
    val person = Person.Builder().setName("Fay").setUri("tel:+44 20-7946 0000").build()
    post(
      whatsApp("Ana", chat = "15551234567@s.whatsapp.net"),
      whatsApp("Fay") { addPerson(person) },
      whatsApp("+1 555 0100 ~Gus"),
      whatsApp("Hal", chat = "5550100@s.whatsapp.net"),
      whatsApp("+49 30 1234567", text = "")
    )
    // Newest first: a number in the title, a tel: uri on the person and the chat id each give a
    // key. The chat id "5550100" gives none, so Hal is keyed by name.
    assertEquals(listOf("+49301234567", "name:hal", "+15550100", "+442079460000", "+15551234567"), keys())
    // The text after "~" in the title becomes the name, and a title that is itself a number leaves
    // the name null.
    assertEquals(listOf(null, "Hal", "Gus", "Fay", "Ana"), inbox().map { it["name"] })

    // A "~Name" message sender wins over the title.
    post(whatsApp("", chat = "49301234567@s.whatsapp.net") {
      style = Notification.MessagingStyle(Person.Builder().setName("Me").build())
        .setConversationTitle("Ida's shop")
        .addMessage("Hi", 0L, Person.Builder().setName("~Ida").build())
    })
    assertEquals("Ida", inbox().first()["name"])
    assertEquals("+49301234567", inbox().first()["key"])
  }

  @Test fun skipsSendersAlreadyInTheContacts() {
    turnCaptureOn()
    grantContacts()
    known(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+15551234567")))
    known(ContactsContract.Contacts.CONTENT_URI)
    // Ana's number and Bo's name both match a known contact, so neither is captured.
    post(whatsApp("Ana", chat = "15551234567@s.whatsapp.net"), whatsApp("Bo"))
    assertTrue(inbox().isEmpty())

    post(whatsApp("Cy", chat = "15557654321@s.whatsapp.net"))
    assertEquals(listOf("+15557654321"), keys())
  }

  @Test fun savesWithoutAPrefixWhenItIsEmpty() {
    // A prefix of spaces trims to empty, so the given name is the title alone.
    turnCaptureOn(prefix = "  ")
    grantContacts()
    post(whatsApp("Ana", chat = "15551234567@s.whatsapp.net"))
    assertEquals("Ana", savedContact()[1].getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
  }

  @Test fun keepsTwoHundredEntriesNewestFirst() {
    turnCaptureOn()
    // 201 posts: the oldest, "Sender 0", is dropped to keep 200.
    for (i in 0..200) post(whatsApp("Sender $i"))
    assertEquals(200, inbox().size)
    assertEquals("name:sender 200", keys().first())
    assertEquals("name:sender 1", keys().last())
  }
}
