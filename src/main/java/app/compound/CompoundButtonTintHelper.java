/*
 * Parses a raw USB response into this result object. parseUsbResponse looks at the first byte and
 * either records a CommandException in button, sets a status flag, or hands the frame to
 * parseCommand. parseCommand reads a length field and stores the extracted payload in
 * buttonTintMode, setting hasError when the frame is too short or the length does not fit. The
 * public fields are written directly by these static parsers. The TextView constructor instead
 * fills button with the view.
 */
package app.compound;

import android.widget.TextView;

import app.fiscal3.CloudUtil;
import app.holder.TypedHolder;

import app.io.ByteWriter;



import app.errors.CommandException;


import java.io.Serializable;
import java.util.HashSet;

import logging.Logger;

/**
 * Helper class for applying tinting to an instance of {@link CompoundButton} or
 * {@link TintCheckedTextView}; also holds the result of parsing a USB response.
 *
 *
 */
public final class CompoundButtonTintHelper
	{
	public Object button;

	public Object buttonTintList = null;
	public Serializable buttonTintMode = null;

	public boolean hasTintList = false;
	public boolean hasTintMode = false;

	public boolean hasError;

	public CompoundButtonTintHelper(TextView view)
		{
		this.button = view;
		}

	public CompoundButtonTintHelper()
		{
		}

	public static CompoundButtonTintHelper parseUsbResponse(byte[] data)
		{
		CompoundButtonTintHelper cmd = new CompoundButtonTintHelper();


		cmd.button = null;
		cmd.buttonTintList = null;
		cmd.buttonTintMode = null;

		Logger.log("usb response length %s ", data.length);

		// An empty array yields only the exception in button; no flag is set and buttonTintMode
		// stays null.
		if(data.length == 0)
			{
			cmd.button = new CommandException("invalid response, no data");
			}
		else
			{
			byte firstByte = data[0];
			// A leading 21 only sets hasTintList; any bytes after it are ignored.
			if(firstByte == 21)
				{
				cmd.hasTintList = true;
				}
			else if(firstByte == 6)
				{
				// With more bytes after the 6, the frame starts at index 1; a lone 6 only sets
				// hasTintMode.
				if(data.length > 1)
					{
					parseCommand(data, 1, cmd);
					}
				else
					{
					cmd.hasTintMode = true;
					}
				}
			else if(firstByte == 8)
				{
				// Handled exactly like a leading 6.
				if(data.length > 1)
					{
					parseCommand(data, 1, cmd);
					}
				else
					{
					cmd.hasTintMode = true;
					}
				}
			else if(firstByte == 2)
				{
				// The frame begins at index 0, so the first byte is also the command id.
				parseCommand(data, 0, cmd);
				}
			else if(firstByte == 3)
				{
				parseCommand(data, 0, cmd);
				}
			else
				{
				cmd.button = new CommandException("unknown response");
				}
			}
		return cmd;
		}

	/**
	 * For ids 2 and 3, buttonTintMode ends up holding the extracted payload, or the whole response
	 * when extraction is skipped or fails; any other id leaves it null.
	 */
	public static void parseCommand(byte[] data, int index, CompoundButtonTintHelper cmd)
		{
		byte commandId = data[index];
		int headerLength = 0;
		// unless a payload is extracted, the whole response is kept
		byte[] payload = data;

		if(commandId == 2)
			{
			Logger.log("Parsing Short command");

			// Needs more than index+2 bytes, so with index 0 the response must be at least 3 bytes
			// long.
			if(data.length <= index + 2)
				{
				cmd.hasError = true;
				}
			else
				{
				Logger.log("length of response %s", data.length);


				// Masking turns the signed byte into a length of 0..255.
				headerLength = data[index + 1] & 0xFF;
				Logger.log("length of data: %s length response: %s", headerLength, data.length);
				// Example: {2, 2, x, a, b, y} has length 6 and a length byte of 2, which is at
				// most 6-4, so copyRange gets offset 3 and length 2.
				if(headerLength > 0 && headerLength <= data.length - 4)
					{
					int dataOffset = index + 3;
					payload = CloudUtil.copyRange(dataOffset, headerLength, data).bytes;
					}
				else
					{
					cmd.hasError = true;
					}

				// A two-byte payload is a status reply; only its first byte is decoded by
				// TypedHolder.parseErrorBytes.
				if(headerLength == 2 && !cmd.hasError)
					{
					cmd.buttonTintList = (HashSet) TypedHolder.parseErrorBytes(CloudUtil.copyRange(0, 1, payload).bytes).payload;
					Logger.log("Error status: %s", cmd.buttonTintList);
					}
				}
			}
		else if(commandId == 3)
			{
			Logger.log("Parsing Long command");

			if(data.length <= index + 2)
				{
				cmd.hasError = true;
				}
			else
				{
				// two length bytes, low byte first
				ByteWriter writer = new ByteWriter();
				// data[index+2] is written first, so it is the high byte of the length.
				writer.writeByte(data[index + 2]);
				writer.writeByte(data[index + 1]);

				String hexLength = writer.readByteArray(writer.size).hex();
				int zeroIndex = 0;

				while(zeroIndex < hexLength.length() - 1 && hexLength.charAt(zeroIndex) == '0')
					{
					zeroIndex++;
					}


				Logger.log("String response %s: ", hexLength);
				hexLength.substring(zeroIndex);
				Logger.log("String response %s: ", hexLength);

				// Example: 0x10 at index+1 and 0x00 at index+2 give a length of 16.
				int payloadLength = (int) Long.parseLong(hexLength, 16);

				// The payload starts at index+4, one byte later than in the short form, because
				// the length takes two bytes.
				if(payloadLength > 0 && payloadLength <= data.length - 5)
					{
					payload = CloudUtil.copyRange(index + 4, payloadLength, data).bytes;
					}
				else
					{
					cmd.hasError = true;
					}

				if(payloadLength == 2 && !cmd.hasError)
					{
					cmd.buttonTintList = (HashSet) TypedHolder.parseErrorBytes(CloudUtil.copyRange(0, 1, payload).bytes).payload;
					Logger.log("Error status: %s", cmd.buttonTintList);
					}
				}
			}
		else
			{
			payload = null;
			}
		cmd.buttonTintMode = payload;
		}
	}
