/*
 * Both operations of the service may throw RemoteException.
 */
package org.cytato.datatransformation.datatransformationservice.stubs;

import java.rmi.RemoteException;

/**
 * Stand-in for the Data Transformation Service's port type.
 */
public interface DataTransformationServicePortType {

	TransformDataResponse transformData(TransformData request) throws RemoteException;

	TransformDataWithTransformationUnitResponse transformDataWithTransformationUnit(TransformDataWithTransformationUnit request) throws RemoteException;
}
