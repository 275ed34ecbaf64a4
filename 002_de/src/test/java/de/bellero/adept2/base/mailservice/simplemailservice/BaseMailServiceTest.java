/*
 * Runs one GreenMail SMTP server on a system-chosen loopback port for the whole class and starts a
 * server whose MailService points at it, plus a second instance, LateMail, aimed at a port where
 * nothing listens yet. Tests send through MailService and check the received MIME messages: body,
 * sender, recipient count, attachment and display name. The retry test starts a second GreenMail
 * on LateMail's port only after sending, so the mail can arrive only through a retry. GreenMail
 * and the server are shared static state, so a test that counts received messages reads the count
 * before it sends.
 */
package de.bellero.adept2.base.mailservice.simplemailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail service of the shipped configuration sends mails through an SMTP server (GreenMail on loopback) as the
 * mailing worklists, the mail escalation and the mail component use it.
 */
class BaseMailServiceTest
{
	@TempDir
	static Path			dataDir;
	static GreenMail	smtp;
	/**
	 * Nothing in this class binds this port until the retry test starts its own GreenMail there.
	 */
	static int			latePort;
	static TestPlatform	server;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; the actual port is read back from getSmtp()
		// after start.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		latePort = TestPlatform.freePort();
		// LinkedHashMap keeps the overlay entries in the order they are put.
		Map<String, Object> overlay = new LinkedHashMap<String, Object>();
		overlay.put("MailService.Host", "127.0.0.1");
		overlay.put("MailService.Port", Integer.toString(smtp.getSmtp().getPort()));
		// a second mail service whose SMTP server is not up yet; it retries every second
		overlay.put("Instances.MailService", "MailService, LateMail");
		overlay.put("LateMail.Implementation", BaseMailService.class.getName());
		overlay.put("LateMail.Host", "127.0.0.1");
		overlay.put("LateMail.Port", Integer.toString(latePort));
		overlay.put("LateMail.From", "bellero@localhost");
		// With 3 retries one second apart, the mail is tried again over about three seconds, so
		// the late GreenMail has to be up within that span.
		overlay.put("LateMail.ErrorRetries", "3");
		overlay.put("LateMail.ErrorRetryWaitTime", "1");
		server = TestPlatform.startServer(dataDir, overlay);
	}

	@AfterAll
	static void stop()
	{
		// The null check covers a failed startServer, so GreenMail is still stopped.
		if (null != server)
			server.close();
		smtp.stop();
	}

	/**
	 * Returns the first received message whose subject matches exactly, or null when none does;
	 * callers wait for delivery before calling it.
	 */
	static MimeMessage received(GreenMail greenMail, String subject) throws Exception
	{
		for (MimeMessage m : greenMail.getReceivedMessages())
			if (subject.equals(m.getSubject()))
				return m;
		return null;
	}

	@Test
	void plainAndHtmlMailWithAttachmentAreSent() throws Exception
	{
		MailService mail = server.getService("MailService", MailService.class);
		SessionToken session = server.getSession();

		// The last argument false sends plain text; the HTML send below passes true.
		EmailResult plain = mail.sendMail(session, List.of("clerk@localhost"), "Plain", "Order 1 is due.", false);
		SerialisableAttachment order = new SerialisableAttachment("order.txt", "The order", "text/plain",
				"Order 1".getBytes(StandardCharsets.UTF_8));
		// Gives an explicit sender, a To list, a second recipient list and the attachment; the two
		// null arguments are left unset.
		EmailResult html = mail.sendMail(session, "boss@localhost", List.of("clerk@localhost"), List.of("office@localhost"), null,
				"Html", "<p>Order <b>1</b> is due.</p>", List.of(order), null, true);

		assertTrue(plain.successful(), () -> String.valueOf(plain.getThrowable()));
		assertTrue(html.successful(), () -> String.valueOf(html.getThrowable()));
		// Three deliveries are expected: one for the plain mail and two for the HTML mail, because
		// GreenMail keeps one copy per recipient.
		assertTrue(smtp.waitForIncomingEmail(10000, 3));

		MimeMessage p = received(smtp, "Plain");
		assertTrue(p.isMimeType("text/plain"));
		assertEquals("Order 1 is due.", GreenMailUtil.getBody(p).trim());
		// The plain mail names no sender, so the From value comes from the service's
		// configuration.
		assertEquals("bellero@localhost", p.getFrom()[0].toString());

		MimeMessage h = received(smtp, "Html");
		assertEquals("boss@localhost", h.getFrom()[0].toString());
		// getAllRecipients counts all recipient lists together, so the To address and the second
		// recipient give 2.
		assertEquals(2, h.getAllRecipients().length);
		Multipart parts = (Multipart) h.getContent();
		// The HTML is looked for in the raw message text, so the exact MIME nesting of the body
		// does not matter.
		assertTrue(GreenMailUtil.getWholeMessage(h).contains("<b>1</b>"));
		// The attachment is expected as the last body part, after the text part.
		Part attachment = parts.getBodyPart(parts.getCount() - 1);
		assertEquals("order.txt", attachment.getFileName());
		assertEquals("Order 1", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void aRecipientWithANameGetsTheMailUnderItsAddress() throws Exception
	{
		// Messages from other tests are already in the shared GreenMail, so the wait targets one
		// more than the current count.
		int before = smtp.getReceivedMessages().length;
		EmailResult sent = server.getService("MailService", MailService.class).sendMail(server.getSession(),
				List.of("Clerk <clerk@localhost>"), "Named", "For the clerk.", false);
		assertTrue(sent.successful(), () -> String.valueOf(sent.getThrowable()));
		assertTrue(smtp.waitForIncomingEmail(10000, before + 1));
		// The form with a display name is split into the address and the personal name.
		InternetAddress to = (InternetAddress) received(smtp, "Named").getRecipients(Message.RecipientType.TO)[0];
		assertEquals("clerk@localhost", to.getAddress());
		assertEquals("Clerk", to.getPersonal());
	}

	@Test
	void aWrongAddressFailsAndAnUnreachableServerIsRetried() throws Exception
	{
		SessionToken session = server.getSession();
		// A string without a mail address fails; the result reports the failure and its cause
		// instead of throwing.
		EmailResult wrong = server.getService("MailService", MailService.class).sendMail(session, List.of("no address"), "Wrong",
				"Not sent.", false);
		assertFalse(wrong.successful());
		assertNotNull(wrong.getThrowable());

		// the server is down: the mail is handed to the retries, which send it once the server is up
		MailService late = ((ServiceAccess) server.getClientService()).getService(session, "/MailService/LateMail", MailService.class);
		EmailResult deferred = late.sendMail(session, List.of("clerk@localhost"), "Late", "Sent by a retry.", false);
		// The send reports success although nothing listens yet, because the mail is handed to the
		// retries.
		assertTrue(deferred.successful(), () -> String.valueOf(deferred.getThrowable()));
		// Started only now on latePort, so only a retry can deliver the mail.
		GreenMail lateSmtp = new GreenMail(new ServerSetup(latePort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		lateSmtp.start();
		try
		{
			assertTrue(lateSmtp.waitForIncomingEmail(10000, 1));
			assertEquals("Late", lateSmtp.getReceivedMessages()[0].getSubject());
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			lateSmtp.stop();
		}
	}
}
