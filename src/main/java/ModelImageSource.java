/*
 * Returns lists of JPEG snapshot URLs read from the bundled XML resource /r/models.xml, serving
 * image lookups through the ImageLoader interface. The document comes from AppData.modelDocument
 * when that is set; otherwise the first lookup parses the resource and keeps it in modelDocument.
 * listPages picks the query by id: every manufacturer, one manufacturer, or one model, the last
 * two named by the "manufip" and "modip" parameters. Errors during parsing or lookup are swallowed
 * or printed, giving empty or partial results.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import lib.xml.dom.XmlDocument;
import lib.xml.dom.XmlElement;
import lib.xml.dom.XmlNode;
import lib.xml.parser.XmlReader;

final class ModelImageSource extends AbstractHttpProbe implements ImageLoader  {

	private XmlDocument modelDocument = null;
	private static String modelsResourcePath = "/r/models.xml";

	/**
	 * The shared document may be null; lookups then parse into this instance's field only, not
	 * back into AppData.
	 */
	ModelImageSource() {	 
		// reuse the shared document if it is already loaded
		modelDocument = AppData.modelDocument;
	}

	/**
	 * Cases 0 and 1 return their own vectors without a leading entry. Case 2 returns an empty
	 * string followed by the model URL, and any other id returns just the empty string.
	 */
	public Vector listPages(int id, Hashtable params) {

		Vector imgUrls = new Vector();
		imgUrls.addElement("");
		switch (id) {

		case 0:

			// jpg urls of all manufacturers
			return getAllJpgUrls();

		case 1:

			// jpg urls of one manufacturer
			return getManufacturerJpgUrls(params.get("manufip").toString());

		case 2:

			// jpg url of one model
			imgUrls.addElement(getModelJpgUrl(params.get("manufip").toString(),params.get("modip").toString()));
			return imgUrls;

		}

		return imgUrls;
	}

	/**
	 * Both the primary and the alternate type are JPEG.
	 */
	public String getPrimaryContentType() {
		return "image/jpeg";
	}

	public String getAltContentType() {
		return "image/jpeg";
	}

	//return the jpg url of every camera model of all manufacturers
	private Vector getAllJpgUrls() {
		// Expected nesting: root, manufacturer elements, model elements, any child element of a
		// model, then jpg elements below that; root children with other names are skipped.
		Vector jpgUrls = new Vector();
		try{

			if(modelDocument == null){
				modelDocument = new XmlDocument();
				// The resource stream is closed in finally whether parsing succeeds or fails.
				InputStream is = this.getClass().getResourceAsStream(modelsResourcePath);
				try {
					InputStreamReader isr = new InputStreamReader(is);
					XmlReader xmlReader = new XmlReader(isr);
					modelDocument.parse(xmlReader);
				} finally {
					is.close();
				}
			}

			XmlNode models = modelDocument.getRoot();

			int children = models.getChildCount();
			for(int i=0; i<children; i++) {

				if(models.getType(i) == XmlNode.ELEMENT) {
					XmlElement currentElement = models.getElement(i);

					if(currentElement.getName().equals("manufacturer")) {

						int elementCount = currentElement.getChildCount();
						for(int j=0; j<elementCount; j++) {
							if(currentElement.getType(j) == XmlNode.ELEMENT) {
								XmlNode childnode = currentElement.getElement(j);
								for(int k=0; k<childnode.getChildCount(); k++) {
									if(childnode.getType(k) == XmlNode.ELEMENT) {
										XmlElement element = (XmlElement)childnode.getChild(k);
										for(int l=0; l<element.getChildCount(); l++) {
											if(element.getType(l) == XmlNode.ELEMENT) {
												XmlElement jpgel = (XmlElement)element.getChild(l);
												// Takes the first jpg in each element whose text is
												// not yet listed, then stops scanning that element.
												// An already-listed jpg does not stop the scan, and
												// URLs shared by several models appear once, in
												// document order.
												if(jpgel.getName().equals("jpg") && !jpgUrls.contains(jpgel.getText())) {
													jpgUrls.addElement(jpgel.getText());
													break;
												}
											}
										}
									}


								}
							}
						}
					}
				}
			}	
		} catch(Exception e) {

		}

		return jpgUrls;

	}

	//return the jpg url of every camera model of one manufacturer
	private Vector getManufacturerJpgUrls(String manuf) {
		// Same walk as getAllJpgUrls, limited to manufacturers whose name attribute equals manuf
		// exactly; several matching manufacturers all contribute.
		Vector jpgUrls = new Vector();
		try{

			if(modelDocument == null){
				modelDocument = new XmlDocument();
				InputStream is = this.getClass().getResourceAsStream(modelsResourcePath);
				try {
					InputStreamReader isr = new InputStreamReader(is);
					XmlReader xmlReader = new XmlReader(isr);
					modelDocument.parse(xmlReader);
				} finally {
					is.close();
				}
			}

			XmlNode models = modelDocument.getRoot();

			int children = models.getChildCount();
			for(int i=0; i<children; i++) {


				if(models.getType(i) == XmlNode.ELEMENT) {
					XmlElement currentElement = models.getElement(i);


					if(currentElement.getName().equals("manufacturer")) {

						if(currentElement.getAttribute("name").getValue().equals(manuf)) {


							int elementCount = currentElement.getChildCount();
							for(int j=0; j<elementCount; j++) {
								if(currentElement.getType(j) == XmlNode.ELEMENT) {
									XmlNode childnode = currentElement.getElement(j);
									for(int k=0; k<childnode.getChildCount(); k++) {
										if(childnode.getType(k) == XmlNode.ELEMENT) {
											XmlElement element = (XmlElement)childnode.getChild(k);
											for(int l=0; l<element.getChildCount(); l++) {
												if(element.getType(l) == XmlNode.ELEMENT) {
													XmlElement jpgel = (XmlElement)element.getChild(l);
													if(jpgel.getName().equals("jpg") && !jpgUrls.contains(jpgel.getText())) {

														jpgUrls.addElement(jpgel.getText());
														break;

													}
												}
											}
										}


									}
								}
							}
						}
					}
				}
			}	

		} catch(Exception e) {

		}

		return jpgUrls;

	}


	//return the jpg url of one camera model of a manufacturer
	private String getModelJpgUrl(String manuf, String mod) { 

		// Stays empty when no matching model or jpg element is found.
		String jpgUrl="";
		int j=0;


		try {
			if(modelDocument == null) {
				modelDocument = new XmlDocument();
				InputStream is = this.getClass().getResourceAsStream(modelsResourcePath);
				try {
					InputStreamReader isr = new InputStreamReader(is);
					XmlReader xmlReader = new XmlReader(isr);
					modelDocument.parse(xmlReader);
				} finally {
					is.close();
				}
			}

			XmlNode models = modelDocument.getRoot();
			//lookup manufacturer camera url

			for( j=0; j<models.getChildCount(); j++) {


				if(models.getType(j) == XmlNode.ELEMENT) {
					XmlElement manufacturer = models.getElement(j);
					// Manufacturers without attributes are skipped, and an exception inside one
					// manufacturer is printed before the search moves on to the next.
					if (manufacturer.getAttributeCount() > 0) {
						try {
							if (manufacturer.getAttribute("name").getValue().equals(manuf)) {

								for (int k=0; k<manufacturer.getChildCount(); k++) {

									if(manufacturer.getType(k) == XmlNode.ELEMENT) {
										XmlNode model = manufacturer.getElement(k);
										XmlElement modelname = model.getElement("name");
										// Within the model's urls element each jpg overwrites
										// jpgUrl, so the last one wins.
										if (modelname.getText().equals(mod)) {

											XmlNode captureurl = model.getElement("urls");
											for(int captures=0; captures<captureurl.getChildCount(); captures++) {
												if(captureurl.getType(captures) == XmlNode.ELEMENT) {
													XmlElement url = (XmlElement)captureurl.getChild(captures);
													if(url.getName().equals("jpg")) { 
														jpgUrl = url.getText();														


													}

												}

											}


										}


									}
								}

								// Returns after the first manufacturer with the right name, even
								// if none of its models matched.
								return jpgUrl;
							}

						}catch(Exception e){
							System.out.println(e.toString());
						}
					}
				}
			}

		} catch (Exception ex) {
			System.out.println(ex.toString());

		}

		return jpgUrl;
	}

}
