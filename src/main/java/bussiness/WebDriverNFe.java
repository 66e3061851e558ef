/*
 * Opens the public NF-e full-query page in Internet Explorer through Selenium and types a stored
 * access key into the key field. The key lives in a static field set by the constructor, so an
 * instance must be constructed before consultaNfeWeb is called, and every instance shares the last
 * key given.
 */
package bussiness;

import com.gargoylesoftware.htmlunit.WebClient;

import java.io.File;
import java.net.URLDecoder;

import org.apache.log4j.BasicConfigurator;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.ie.InternetExplorerDriver;

public class WebDriverNFe {
	private static String key;

	public WebDriverNFe(String key) {
		WebDriverNFe.key = key;

	}

	public static void consultaNfeWeb() {
		BasicConfigurator.configure();

		String url = getPath();
		
		System.out.println("PATH=" + url);
		System.setProperty("webdriver.ie.driver", url);
		WebDriver driver = new InternetExplorerDriver();
		driver.get("http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=");
		
		WebElement query = driver.findElement(By.name("ctl00$ContentPlaceHolder1$txtChaveAcessoCompleta"));
		WebElement captchaRequestFocus = driver.findElement(By.name("ctl00$ContentPlaceHolder1$txtCaptcha"));
		
		query.sendKeys(key);
		captchaRequestFocus.sendKeys("");

		WebClient webClient = new WebClient();
		webClient.closeAllWindows();

	}

	/**
	 * Looks for IEDriverServer.exe beside the directory or jar the class was loaded from,
	 * URL-decoding the path so %20 becomes a space; returns null if any step throws.
	 */
	private static String getPath() {

		try {
			File f = new File(WebDriverNFe.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			return URLDecoder.decode(f.getParent() + File.separatorChar + "IEDriverServer.exe", "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
