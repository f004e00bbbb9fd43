/*
 * Checks the model rules apart from the running game. Each NetMessage payload must survive toBytes
 * and the receiving constructor, and bad or padded input is cut by the byte count. WheelSprite
 * spins must settle on the asked face, and ScoreBoard must merge by address and load only the
 * entries that parse.
 */
package com.al.obvilix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the game: the wire format, the dice's spin and the stored scores. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest
{
	final BluetoothDevice sender = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");

	NetMessage roundTrip(NetMessage message)
	{
		byte[] bytes = message.toBytes();
		// Padded to 8192 bytes like a read buffer, with bytes.length as the count, so only the
		// counted bytes are parsed.
		return new NetMessage(sender, bytes.length, Arrays.copyOf(bytes, 8192));
	}

	@Test
	public void eachPayloadSurvivesTheWire()
	{
		// ChipSprite's arguments come back as pid, amount, chipFace and chipPos.
		ChipSprite chip = (ChipSprite) roundTrip(new NetMessage("Ann", "A1", 20, 7, new ChipSprite("A1", 50, 6, 2))).payload;
		assertEquals("A1 50 6 2", chip.getPid() + " " + chip.amount + " " + chip.chipFace + " " + chip.chipPos);

		NetMessage received = roundTrip(new NetMessage("Ann", "A1", 30, 0, new Player("Ann", "A1", "bt", "A1", true, 300)));
		Player player = (Player) received.payload;
		assertEquals("Ann A1 bt A1 true 300", player.name + " " + player.getId() + " " + player.btName + " "
				+ player.btAddress + " " + player.host + " " + player.score);
		assertEquals("Ann A1 30 0", received.ownerName + " " + received.ownerAddress + " " + received.msgType + " " + received.command);

		JSONArray list = new JSONArray().put(player.toJson());
		assertEquals(list.toString(), roundTrip(new NetMessage("Ann", "A1", 31, 0, list)).payload.toString());

		for (int command = 3; command <= 4; command++)
		{
			DiceResult dice = (DiceResult) roundTrip(new NetMessage("Ann", "A1", 40, command, new DiceResult(1, 5, 0))).payload;
			assertEquals("1 5 0", dice.die1 + " " + dice.die2 + " " + dice.die3);
		}
		// Command 2 carries no dice, so its payload is null even when dice were sent.
		assertNull(roundTrip(new NetMessage("Ann", "A1", 40, 2, new DiceResult(1, 5, 0))).payload);
		// with no owner named, the sending device is the owner
		assertEquals("AA:BB:CC:DD:EE:FF", roundTrip(new NetMessage("", "", 40, 2, null)).ownerAddress);
	}

	@Test
	public void badOrEmptyInputGivesNoMessageAndTheCountCutsTheBuffer()
	{
		// Three inputs are tried: a zero count, an unfinished JSON object and trailing junk past
		// the count. The first two give msgType 0, and the last still parses as 40.
		assertEquals(0, new NetMessage(sender, 0, new byte[8192]).msgType);
		byte[] broken = "{\"oN\":\"Ann\",".getBytes();
		NetMessage message = new NetMessage(sender, broken.length, Arrays.copyOf(broken, 8192));
		assertEquals(0, message.msgType);
		assertNull(message.payload);
		byte[] bytes = new NetMessage("Ann", "A1", 40, 2, null).toBytes();
		byte[] tail = Arrays.copyOf(bytes, bytes.length + 5);
		System.arraycopy("junk!".getBytes(), 0, tail, bytes.length, 5);
		assertEquals(40, new NetMessage(sender, bytes.length, tail).msgType);
	}

	int spin(WheelSprite die)
	{
		// Counts update calls of 60 each until framesLeft reaches zero.
		int frames = 0;
		while (die.framesLeft > 0)
		{
			die.update(60);
			frames++;
		}
		return frames;
	}

	@Test
	public void diceSpinThreeTurnsAndStopOnTheTargetFace()
	{
		WheelSprite die = new WheelSprite();
		die.setLevel(1);
		die.setTarget(4, true);
		// Each full spin takes 42 frames and ends on frame 2 * face, so face 4 ends on frame 8 and
		// face 1 on frame 2.
		assertEquals(42, spin(die));
		assertEquals(8, die.frame);
		die.setTarget(1, true);
		assertEquals(42, spin(die));
		assertEquals(2, die.frame);
		// a new target only moves a spin that has more than three frames left
		die.setTarget(3, false);
		// The spin is over, so the new target changes nothing and the level stays 1.
		assertEquals(0, die.framesLeft);
		assertEquals(1, die.level);
		die.setTarget(2, true);
		die.setTarget(0, false);
		// Retargeted mid-spin from face 2 to face 0, the spin has 46 frames left and stops on
		// frame 0.
		assertEquals(38 + 8, die.framesLeft);
		spin(die);
		assertEquals(0, die.frame);
	}

	@Test
	public void scoresMergeByAddressAndLoadWhatParses()
	{
		ScoreBoard board = new ScoreBoard();
		Player ann = new Player("Ann", "A1", "ann", "A1", false, 100);
		board.merge(Arrays.asList(ann, new Player("Bob", "B2", "bob", "B2", true, 50)));
		ann.score = 70;
		board.merge(Arrays.asList(ann));
		// Ann, merged twice, is still one entry, holding her later 70.
		assertEquals(2, board.scores.size());
		assertEquals(70, board.getScore("A1"));
		assertEquals(0, board.getScore("C3"));

		ScoreBoard stored = new ScoreBoard();
		stored.load(board.toJsonString());
		// Loading the empty string keeps what the first load brought.
		stored.load("");
		assertEquals(50, stored.getScore("B2"));
		assertEquals(2, stored.scores.size());
		ScoreBoard broken = new ScoreBoard();
		// The bare 5 is skipped and the valid entry still loads.
		broken.load("[{\"btadd\":\"D4\",\"btname\":\"dan\",\"score\":9}, 5]");
		assertEquals(9, broken.getScore("D4"));
		assertEquals(1, broken.scores.size());
	}
}
