// Stand-in for the word service that EUDCUnicodeConvert and UnicodeEUDConvert ask
// (GetUnicodeSysWord.aspx, CreateWords.aspx). It holds a small table of EUDC codes
// and the Unicode words that they stand for, and answers <Mapping src="HEX" dest="HEX"/>
// for each character of Text that the table names.
// Start from the project's root: java stubs/EudcServer.java [port]   (8081 by default)
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EudcServer {
	//EUDC 碼 -> Unicode 碼位
	private static final Map<Integer, Integer> TABLE = Map.of(
			0xE000, 0x20BB7,
			0xE001, 0x4E0A,
			0xE002, 0x2A6A5,
			0xE003, 0x7881);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/GetUnicodeSysWord.aspx", ex -> answer(ex, true));
		server.createContext("/CreateWords.aspx", ex -> answer(ex, false));
		server.start();
		System.out.println("EudcServer listening on localhost:" + port);
	}

	private static void answer(HttpExchange ex, boolean toUnicode) throws IOException {
		//Text 在查詢字串或 POST 的表單內容
		String text = "";
		String query = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : query.split("&")) {
			if (pair.startsWith("Text=")) {
				text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Words>\n");
		text.codePoints().distinct().forEach(code -> {
			for (Map.Entry<Integer, Integer> e : TABLE.entrySet()) {
				int src = toUnicode ? e.getKey() : e.getValue();
				int dest = toUnicode ? e.getValue() : e.getKey();
				if (src == code) {
					xml.append(String.format("<Mapping src=\"%X\" dest=\"%X\"/>\n", src, dest));
				}
			}
		});
		xml.append("</Words>\n");

		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
