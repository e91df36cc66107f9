/*
 * Wraps an HTML fragment in a complete page with inline CSS and loads that page into a WebView.
 * Both methods point @font-face rules at font files in the app's internal files directory, then
 * append the content between the body tags. They differ only in spacing and in which elements they
 * style. loadHeaderContent uses 30px top margins plus a bottom margin on paragraphs, and it leaves
 * out list styling and the body font.
 */
package nl.galmefen.KNMG.utils;

import android.content.Context;
import android.webkit.WebView;

public class CssLoader {

	private Context context;
	
	public CssLoader(Context context){
		this.context = context;
	}
	
	public void loadContent(WebView webView,String content){
		String htmlData = new StringBuilder().append("<html><head>") 
				.append("<style type=\"text/css\">") 
				.append("@font-face {font-family: 'helvetica'; src: url('file://" + context.getFilesDir().getAbsolutePath() + "/helvetica.ttf');}") 
				.append("@font-face {font-family: 'oswald'; src: url('file://" + context.getFilesDir().getAbsolutePath() + "/Oswald-Light.otf');}") 
				.append("h1 {margin-left:15px; margin-right:15px; margin-top:15px; color:#444444; font-family: 'oswald'; font-size:25px; }") 
				.append("p {margin-left:15px; margin-right:15px; margin-top:15px; color:#292929; font-family: 'helvetica'; font-size:18px;}")
				.append("ul {color:#292929; font-family: 'helvetica'; font-size:16px;}")
				.append("li {color:#292929; font-family: 'helvetica'; font-size:16px;}")
				.append("h2 {margin-left:15px; font-size:20px; color:#da9d00; font-family: 'oswald';} ")
				.append("body {background-color:#ffffff; font-family: 'helvetica';} </style></head><body>") 
				.append(content)
				.append("</body></html>").toString();
		// The content is appended as is, so the WebView interprets it as markup. The final
		// argument is the history URL.
		webView.loadDataWithBaseURL(null,htmlData, "text/html", "utf-8", "");
	}
	
	public void loadHeaderContent(WebView webView, String content) {
		String htmlData = new StringBuilder().append("<html><head>") 
				.append("<style type=\"text/css\">") 
				.append("@font-face {font-family: 'helvetica'; src: url('file://" + context.getFilesDir().getAbsolutePath() + "/helvetica.ttf');}") 
				.append("@font-face {font-family: 'oswald'; src: url('file://" + context.getFilesDir().getAbsolutePath() + "/Oswald-Light.otf');}") 
				.append("h1 {margin-left:15px; margin-right:15px; margin-top:30px; color:#444444; font-family: 'oswald'; font-size:25px; }") 
				.append("p {margin-left:15px; margin-right:15px; margin-top:30px; margin-bottom:30px; color:#292929; font-family: 'helvetica'; font-size:18px;}")
				.append("h2 {margin-left:15px; font-size:20px; color:#da9d00; font-family: 'oswald';} ")
				.append("body {background-color:#ffffff;} </style></head><body>") 
				.append(content)
				.append("</body></html>").toString();
		// Same loading call as loadContent; only the stylesheet above differs.
		webView.loadDataWithBaseURL(null,htmlData, "text/html", "utf-8", "");
	}
}
