/*
 * Copies the body found at clfUrl byte for byte into aykro/clf/abc.clf on external storage and
 * counts its lines as it goes, then stores that count in Main.clfLines. Any IOException is only
 * printed, so the count keeps its old value.
 */
package pl.belnofen.zur.aykro;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Pobiera dane CLF ze strony do pliku aykro/clf/abc.clf na karcie pamięci.
 */
public class ClfHandler {

	// Adres strony z danymi CLF (domyślnie zastępcza strona na tym komputerze).
	public static String clfUrl = "http://localhost:8000/abc.clf";

	/**
	 * Zapisuje pobrany plik i ustawia Main.clfLines na liczbę jego linii.
	 * Błąd pobierania zostawia Main.clfLines bez zmian.
	 */
	public void updateClfFiles() {
		try {
			InputStream in = new URL(clfUrl).openStream();
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + Main.AYKRO_CATALOG + "/clf/" + "abc.clf");
			byte[] buf = new byte[8192];
			int lines = 0;
			// Starting at '\n' makes an empty body count 0 lines; each chunk then overwrites it
			// with its own last byte.
			int last = '\n';
			int n;
			// Each '\n' ends one line, so "a\nb\n" counts 2; "a\nb" counts 1 here and gets 1 more
			// after the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				for (int i = 0; i < n; i++)
					if (buf[i] == '\n') lines++;
				last = buf[n - 1];
			}
			if (last != '\n') lines++; // ostatnia linia bez znaku końca linii
			out.close();
			in.close();
			Main.clfLines = lines;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
