/*
 * Converts Big5-encoded bytes to GB bytes through a code table loaded from the Big5ToGB.tbl asset,
 * so readConvertedTbl must be called before big5ToGB.
 */
package misc;

import android.content.Context;

import java.io.InputStream;

public class TQBig5ToGB {

	private byte[] tbl = new byte[30000];
	/**
	 * A lead byte of 0xA1 or above with a valid trail byte becomes two table bytes, high byte
	 * first, and any other byte is copied; the output array keeps length pLen.
	 */
	public byte[] big5ToGB(byte[] pInPut, int pOffset, int pLen) {
		byte[] gbData = new byte[pLen];
		int iData = 0;
		for (int i = pOffset; i < pLen + pOffset; i++) {

			int b0 = 0, b1 = 0;
			b0 = pInPut[i] >= 0 ? pInPut[i] : pInPut[i] + 256;
			if (i < pOffset + pLen - 1)
				b1 = pInPut[i + 1] > 0 ? pInPut[i + 1] : pInPut[i + 1] + 256;

			int iMap = mapBig5(b0, b1);
			if (iMap == -1) {
				gbData[iData] = pInPut[i];
				iData++;
			} else {
				gbData[iData + 1] = tbl[iMap];
				gbData[iData] = tbl[iMap + 1];
				i++;
				iData += 2;
			}
		}
		return gbData;
	}

	/**
	 * Each lead byte owns 157 slots, trail bytes 0x40–0x7E then 0xA1–0xFE from slot 63; for
	 * example, 0xA2,0xA1 gives (157+63)*2 = 440.
	 */
	int mapBig5(int pByte0, int pByte1) {
		if (pByte0 >= 0xa1)
			if (pByte1 >= 0x40 && pByte1 <= 0x7e)
				return ((pByte0 - 0xa1) * 157 + pByte1 - 0x40) * 2;
			else if (pByte1 >= 0xa1 && pByte1 <= 0xfe)
				return ((pByte0 - 0xa1) * 157 + pByte1 - 0xa1 + 63) * 2;
		return -1;
	}
	
	public boolean readConvertedTbl(Context aContext) {
		InputStream oInputStream = null;
		try {
			oInputStream = aContext.getResources().getAssets()
					.open("Big5ToGB.tbl");
			String oTempStr = "";
			int read;
			byte[] oBuffer = new byte[4096];

			while (oInputStream != null) {
				read = oInputStream.read(oBuffer);
				if (read == -1) {
					break;
				} else {
					oTempStr += TQMisc.byteArrayToString(oBuffer, 0, read);
				}
			}

			int iPos = 0, iData = 0;
			while (iPos != -1) {
				// Each "0x" starts a six-character hex value whose low byte goes to tbl[iData] and
				// high byte to tbl[iData+1].
				iPos = oTempStr.indexOf("0x", iPos);
				if (iPos != -1) {
					String oHexStr = oTempStr.substring(iPos, iPos + 6);
					int iHex = Integer.decode(oHexStr);
					tbl[iData + 1] = (byte) (iHex / 256);
					tbl[iData] = (byte) (iHex - tbl[iData + 1] * 256);
					iData += 2;
					iPos += 2;
				}
			}
		} catch (Exception ex) {
			TQMisc.debugEx("ReadConvertedTbl" + ex.toString());
			return false;
		} finally {
			if (oInputStream != null) {
				try {
					oInputStream.close();
				} catch (Exception ex) {
				}
			}
		}

		return true;
	}
}
