package com.bravedex.odtv;

import com.bravedex.odtv.apimeta.ChannelMeta;
import com.bravedex.odtv.apimeta.ProgramMeta;

/**
 * What the player reads from the open guide page.
 */
public interface IMetaProvider {

    ChannelMeta getChannelMeta();

    ProgramMeta getCurrentProgramMeta();

    boolean isFavoriteChannel();

    String getSid();

    ProgramMeta getPrevProgram(ProgramMeta programMeta);

    ProgramMeta getNextProgram(ProgramMeta programMeta);
}
