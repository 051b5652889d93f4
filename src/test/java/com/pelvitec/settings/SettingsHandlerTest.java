package com.pelvitec.settings;

import static org.junit.Assert.assertEquals;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Settings requests go to the relay one at a time, each after the answer to the one before. */
public class SettingsHandlerTest
{
  @Test
  public void aRequestAnsweredBeforeItsSendReturnsLetsTheNextOneGo()
  {
    List<Object> sent = new ArrayList<Object>();
    SettingsHandler handler = new SettingsHandler((byte) 0, new TransportAddress(15, 1, (byte) 0));
    handler.connect("", new TransportStreamFactory(null, null, null)
    {
      @Override
      public ResultCode sendAsync(byte priority, TransportAddress host, short contentId, short commandId, Object data,
          ResponseListener listener, Object token)
      {
        sent.add(token);
        // the answer is read on the transport's thread before sendAsync returns
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        new AccountServiceMessage(true).write(answer);
        handler.onControlStream(token, null, (short) 0, (short) 0, new ByteArrayInputStream(answer.toByteArray()));
        return ResultCode.SUCCESS;
      }
    });
    handler.sendOrQueue(new AccountServiceMessage());
    handler.sendOrQueue(new AccountServiceMessage());
    assertEquals(2, sent.size());
  }
}
