package io.liftoff.descriptors;

import io.liftoff.a.a.Descriptors;
import io.liftoff.a.a.ExtensionRegistry;
import io.liftoff.a.a.ac;

/**
 * Holds the file descriptor, its message descriptors and their field accessor tables.
 */
public final class DescriptorHolder {    
    
    private static Descriptors.FileDescriptor fileDescriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""}, new Descriptors.FileDescriptor[] { FileSchema.getDescriptor() });
    
    /**
     * Descriptor of the first message type in the file.
     */
    private static final Descriptors.Descriptor descriptorOne = getFileDescriptor().getMessageTypes().get(0);
    private static final ac.FieldAccessorTable tableOne = new ac.FieldAccessorTable(descriptorOne, new String[] {});
    
    /**
     * Descriptor of the second message type in the file.
     */
    private static final Descriptors.Descriptor descriptorTwo = getFileDescriptor().getMessageTypes().get(1);
    private static final ac.FieldAccessorTable tableTwo = new ac.FieldAccessorTable(descriptorTwo, new String[] {});
    
    
    /**
     * Registers the extension and updates the file descriptor with it.
     */
    static {
    	ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();
        
        extensionRegistry.add(FileSchema.extension);
        
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(fileDescriptor, extensionRegistry);
        
        FileSchema.getDescriptor();
    }
    
    /**
     * @return the file descriptor
     */
    public static Descriptors.FileDescriptor getFileDescriptor(){
        return fileDescriptor;
    }

}
