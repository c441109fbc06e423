/*
 * Deletes a library through delete_lib3, identified only by its UUID in the base attribute; the
 * plain MementoResultBase3 result adds no fields of its own.
 */
package com.ixvara.memento.client3;

public class MementoDeleteLibraryCommand3 extends MementoLibraryCommandBase3<MementoResultBase3, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public MementoDeleteLibraryCommand3(String sessionId, String libUUID) {
        super(sessionId, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "delete_lib3";
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }
}
