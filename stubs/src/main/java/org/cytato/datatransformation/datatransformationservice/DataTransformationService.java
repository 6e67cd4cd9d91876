package org.cytato.datatransformation.datatransformationservice;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.contexts.StandInServiceContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.informationsystem.client.AtomicCondition;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.queries.GCUBEGenericResourceQuery;
import org.cytato.common.core.resources.GCUBEGenericResource;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;
import org.cytato.common.searchservice.searchlibrary.rsreader.RSXMLReader;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSXMLWriter;
import org.cytato.contentmanagement.gcubedocumentlibrary.views.MetadataView;
import org.cytato.datatransformation.datatransformationservice.stubs.Input;
import org.cytato.datatransformation.datatransformationservice.stubs.Parameter;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformData;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataResponse;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnit;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnitResponse;
import org.cytato.indexmanagement.common.XMLProfileParser;

/**
 * Stand-in for the Data Transformation Service, deployed in the node as JNDI_NAME. Both operations
 * read the object IDs listed in the XML result set named by the input's getElementsRS parameter,
 * read each object from the collection the input names (kept by the content stand-in), and return
 * the locator of an XML result set holding one rowset per object.
 * transformDataWithTransformationUnit applies the XSLTs named by its xslt and geoxslt parameters,
 * in that order (generic resources in the IS), handing them its other parameters as stylesheet
 * parameters; transformData wraps each object in a full-text rowset, its XML as the field content.
 */
public class DataTransformationService {

	public static final String JNDI_NAME = "cytato/datatransformation/DataTransformationService";
	public static final StandInServiceContext SERVICE = new StandInServiceContext("cytato/datatransformation", "DataTransformationService",
			"DataTransformation");

	public static EndpointReferenceType deploy() {
		return GHNContext.deploy(SERVICE, JNDI_NAME, new DataTransformationService());
	}

	public TransformDataResponse transformData(TransformData request) throws CYTATOFault {
		return new TransformDataResponse(transform(request.getInput(), new Parameter[0], true));
	}

	public TransformDataWithTransformationUnitResponse transformDataWithTransformationUnit(TransformDataWithTransformationUnit request)
			throws CYTATOFault {
		return new TransformDataWithTransformationUnitResponse(transform(request.getInputs()[0], request.getTProgramUnboundParameters(), false));
	}

	private static String transform(Input input, Parameter[] parameters, boolean wrap) throws CYTATOFault {
		try {
			List<Transformer> steps = new ArrayList<Transformer>();
			for (String name : new String[] { "xslt", "geoxslt" })
				if (value(parameters, name) != null)
					steps.add(stylesheet(value(parameters, name), parameters));
			String collection = input.getInputValue();
			RSXMLWriter writer = RSXMLWriter.getRSXMLWriter();
			for (ResultElementGeneric element : RSXMLReader.getRSXMLReader(new RSLocator(value(input.getInputparameters(), "getElementsRS"))).getResults()) {
				String object = new String(Files.readAllBytes(new File(MetadataView.folder(collection), element.getDocID()).toPath()), "UTF-8");
				for (Transformer step : steps) {
					StringWriter out = new StringWriter();
					step.transform(new StreamSource(new StringReader(object)), new StreamResult(out));
					object = out.toString();
				}
				if (wrap)
					object = "<ROWSET><ROW><FIELD name=\"ObjectID\">" + XMLProfileParser.escapeForXML(element.getDocID())
							+ "</FIELD><FIELD name=\"content\">" + XMLProfileParser.escapeForXML(object) + "</FIELD></ROW></ROWSET>";
				writer.addResults(new ResultElementGeneric(element.getDocID(), collection, object));
			}
			writer.close();
			return writer.getRSLocator(new RSResourceWSRFType()).getLocator();
		} catch (Exception e) {
			throw new CYTATOFault("The transformation failed: " + e);
		}
	}

	/** The XSLT of the generic resource of that name, given the parameters other than XSLT names. */
	private static Transformer stylesheet(String name, Parameter[] parameters) throws Exception {
		ISClient client = GHNContext.getImplementation(ISClient.class);
		GCUBEGenericResourceQuery query = client.getQuery(GCUBEGenericResourceQuery.class);
		query.addAtomicConditions(new AtomicCondition("//Profile/Name", name));
		List<GCUBEGenericResource> found = client.execute(query, SERVICE.getScope());
		if (found.isEmpty())
			throw new Exception("No XSLT named " + name);
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(found.get(0).getBody())));
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (Parameter p : parameters)
			if (!p.getName().endsWith("xslt") && p.getValue() != null)
				transformer.setParameter(p.getName(), p.getValue());
		return transformer;
	}

	private static String value(Parameter[] parameters, String name) {
		for (Parameter p : parameters)
			if (p.getName().equals(name))
				return p.getValue();
		return null;
	}
}
