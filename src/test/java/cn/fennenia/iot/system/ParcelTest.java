/*
 * Round-trips Parcelables through an Android Parcel and checks which fields come out the other
 * side. The trip helper writes the object, rewinds, rebuilds it with the type's CREATOR and
 * recycles the Parcel. The second test first saves a user, a controller and a message. It then
 * shows that a message loaded by id still reaches its controller and that controller's user after
 * the trip.
 */
package cn.fennenia.iot.system;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

// Parcelables written today that screens pass in Intent extras ("eventInfo", "msg").
// TalkWord is only nested in VoicePinyin, which no Intent carries.
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	/**
	 * setDataPosition(0) is required because writing leaves the position at the end, where reading
	 * would find no data; the Parcel is recycled only after the copy is built.
	 */
	private static <T> T trip(Parcelable in, Parcelable.Creator<T> creator) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		T out = creator.createFromParcel(p);
		p.recycle();
		return out;
	}

	@Test
	public void eventInfoReachesIotService() {
		EventInfo e = new EventInfo();
		e.setEnable(1);
		e.setForce(1);
		e.setInterval(30);
		e.setLv(2);
		e.setTo("13800000000@iot.example");
		e.setSubject("门磁");
		e.setContent("前门打开");
		// Only the fields asserted below are checked to survive; setLv is not checked after the
		// trip.
		EventInfo got = trip(e, EventInfo.CREATOR);
		// what XmppClient.request_event writes into <attribute>
		assertEquals(1, got.getEnable());
		assertEquals(1, got.getForce());
		assertEquals(30, got.getInterval());
		assertEquals("13800000000@iot.example", got.getTo());
		assertEquals("门磁", got.getSubject());
		assertEquals("前门打开", got.getContent());
	}

	@Test
	public void securityMessageFindsItsControllerAfterTheTrip() {
		User u = new User();
		u.setUsername("13800000000");
		u.setPassword("pw");
		assertTrue(u.save());
		Controller c = new Controller();
		c.setJid("ctl001@iot.example");
		c.setUser(u);
		// Each save is asserted so that the controller holds the user's id and the message holds
		// the controller's id before the trip.
		assertTrue(c.save());
		SecurityMessages m = new SecurityMessages();
		m.setEvtid("77");
		m.setPs("p1;p2");
		m.setController(c);
		assertTrue(m.save());
		// LogsActivity loads rows without their controller; LogAdapter passes one to ImagePagerActivity
		SecurityMessages got = trip(DataSupport.find(SecurityMessages.class, m.getId()), SecurityMessages.CREATOR);
		assertEquals("77", got.getEvtid());
		assertEquals("p1;p2", got.getPs());
		// The controller and its user are reached from the copy, two foreign-key hops away from
		// the message.
		assertEquals("ctl001@iot.example", got.getController().getJid());
		assertEquals("13800000000", got.getController().getUser().getUsername());
	}
}
