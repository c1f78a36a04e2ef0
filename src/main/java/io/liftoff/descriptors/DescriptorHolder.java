package io.liftoff.descriptors;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Holds the file descriptor, its message descriptors and their field accessor tables.
 */
public final class DescriptorHolder {    
    
    private static Descriptors.FileDescriptor fileDescriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""}, new Descriptors.FileDescriptor[] { FileSchema.getDescriptor() });
    
    /**
     * Descriptor of the first message type in the file.
     */
    private static final Descriptors.Descriptor descriptorOne = getFileDescriptor().getMessageTypes().get(0);
    private static final GeneratedMessageV3.FieldAccessorTable tableOne = new GeneratedMessageV3.FieldAccessorTable(descriptorOne, new String[] {});
    
    /**
     * Descriptor of the second message type in the file.
     */
    private static final Descriptors.Descriptor descriptorTwo = getFileDescriptor().getMessageTypes().get(1);
    private static final GeneratedMessageV3.FieldAccessorTable tableTwo = new GeneratedMessageV3.FieldAccessorTable(descriptorTwo, new String[] {});
    
    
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
